/*
 * Builds a mapper for a four-field struct, giving explicit metadata for two of the fields, and
 * checks that encoding produces one fixed-width string and that decoding it restores every field.
 */
package norvora.util.connectors.mqseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvora.util.test.TestDatabase;
import norvora.util.type.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MQStructMapper encodes a struct to a fixed-width record and back.
 */
class MQStructMapperTest {

  /** A struct of the test's own. */
  public static class Order {
    public String code;
    public int count;
    public Date due;
    public boolean urgent;
  }

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  @Test
  void encodesToFixedWidthAndDecodesBack() throws Exception {
    // Only code and count get metadata: code is 6 wide with the string mapper, and count is 5 wide
    // with no mapper named. due and urgent are still encoded, with the widths the expected record
    // shows.
    final MQStructMapper mapper = MQStructMapper.newInstance(Order.class,
      new MQFieldMetadata[] {
        new MQFieldMetadata("code", 6, MQFieldMapper.StringMapper.class
          .getName()),
        new MQFieldMetadata("count", 5, null)}, "test.order");
    final Order order = new Order();
    order.code = "AB12";
    order.count = 42;
    order.due = Date.fromISO8601("20240305");
    order.urgent = true;

    // fields in name order: code(6) count(5) due(8) urgent(1)
    final String record = mapper.encodeStruct(order);
    // Worked: "AB12" is padded on the right to 6, 42 on the left to "   42", the date takes 8
    // digits and true becomes "1", for 20 characters in total.
    assertEquals("AB12     4220240305" + "1", record);

    final Order back = (Order) mapper.decodeStruct(record);
    assertEquals("AB12", back.code);
    assertEquals(42, back.count);
    assertEquals(order.due, back.due);
    assertEquals(true, back.urgent);
  }
}
