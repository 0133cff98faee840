/*
 * Tries four small helpers against a test database prepared once. XMLBinding takes a Note through
 * XML and back, and BidiEngine reorders mixed Hebrew and Latin text once the program user prefers
 * RTL. CTIData decodes a percent-encoded key=value block and refuses a key without a value, and
 * StructCompare compares Note values field by field. The note helper builds the Note used in each
 * case.
 */
package norvora.util.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;
import norvora.util.transaction.TransactionInfo;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The small resources helpers: XMLBinding, BidiEngine, CTIData, StructCompare.
 */
class ResourcesHelpersTest {

  /** A JAXB class, also used as a struct. */
  @XmlRootElement
  public static class Note {
    /**
     * JAXB binds public fields to elements by default, giving the to and count elements asserted
     * below.
     */
    public String to;
    public int count;
  }

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  private static Note note(final String to, final int count) {
    final Note note = new Note();
    note.to = to;
    note.count = count;
    return note;
  }

  @Test
  void xmlBindingMarshalsAndUnmarshals() throws AppException {
    // contains tolerates anything printed around the root, such as a declaration, but needs the
    // elements with nothing between them.
    final String xml = XMLBinding.marshal(note("ann", 3), false, Note.class);
    assertTrue(xml.contains("<note><to>ann</to><count>3</count></note>"), xml);

    final Note back = (Note) XMLBinding.unmarshal(new StringReader(xml),
      Note.class);
    assertEquals("ann", back.to);
    assertEquals(3, back.count);
  }

  @Test
  void bidiTransformsUnderTheUsersRtlPreference() throws Exception {
    final String hebrew = "\u05e9\u05dc\u05d5\u05dd";
    // The preference row is inserted in a transaction that is rolled back, so it does not stay for
    // other tests.
    TestTransaction.rollback(connection -> {
      TestDatabase.execute("INSERT INTO USERPREFERENCE VALUES ('"
        + TransactionInfo.getProgramUser() + "', 'g11n.btd', 'RTL')");
      // Right-to-left paragraph in visual (left to right) order: the Hebrew
      // word reversed comes first, the Latin run keeps its order.
      assertEquals(new StringBuilder(hebrew).reverse() + " abc",
        BidiEngine.bidiTransform("abc " + hebrew));
    });
  }

  @Test
  void ctiDataIsParsedAndAMalformedBlockRefused() throws AppException {
    final Map<String, String> map =
      CTIData.parseParameters("caseID%3D101%26caller%3Djo%20smith");
    assertEquals(Map.of("caseID", "101", "caller", "jo smith"), map);

    final AppException e = assertThrows(AppException.class,
      () -> CTIData.parseParameters("caseID%3D101%26caller"));
    assertEquals(INFRASTRUCTURE.ID_INVALID_CTI_DATA, e.getCatEntry());
  }

  @Test
  void structCompareTellsStructsApartByOneField() {
    final StructCompare compare = new StructCompare(note("ann", 3));
    assertTrue(compare.equals(note("ann", 3)));
    assertFalse(compare.equals(note("ann", 4)));
    // The two texts differ because one field differs, so toString reflects field values.
    assertNotEquals(compare.toString(), new StructCompare(note("ann", 4))
      .toString());
  }
}
