/*
 * Checks CodeTable on the schema's code table tables: items are added in one committed
 * transaction, then read in a second one by code and locale, together with the default code and
 * the refusal of a duplicate description.
 */
package norvora.util.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CodeTable over the code table tables of the schema script.
 */
public class CodeTableTest {

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    // The header row must exist before items are added, and it supplies the default code R.
    TestDatabase.execute(
      "INSERT INTO CODETABLEHEADER (TABLENAME, DEFAULTCODE) VALUES ('CTColour', 'R')");
  }

  @Test
  void addsItemsAndReadsTheirDescriptionsInALocale() throws Exception {
    // R gets an en and an fr description, while B gets only en.
    TestTransaction.commit(c -> {
      CodeTable.addCodeTableItem("CTColour", "R", "Red", null, true, 2, "en");
      CodeTable.addCodeTableItem("CTColour", "R", "Rouge", null, true, 2, "fr");
      CodeTable.addCodeTableItem("CTColour", "B", "Blue", null, false, 1, "en");
    });
    // Reading in a separate transaction means only committed items can be seen.
    TestTransaction.commit(c -> {
      assertEquals("Rouge", CodeTable.getOneItem("CTColour", "R", "fr"));
      assertEquals("Red", CodeTable.getOneItem("CTColour", "R", "en"));
      // Both codes are listed for en, even though B was added with false and a different number
      // than R.
      assertArrayEquals(new String[] {"B", "R"},
        CodeTable.getAllCodes("CTColour", "en"));
      assertEquals("R", CodeTable.getDefaultItem("CTColour"));
      // G reuses R's en description "Red", so the add is refused with
      // ID_ADDITEM_DESCRIPTIONDUPREC. assertThrows catches it, so this transaction still commits.
      final AppException duplicate = assertThrows(AppException.class,
        () -> CodeTable.addCodeTableItem("CTColour", "G", "Red", null, true, 3,
          "en"));
      assertEquals(INFRASTRUCTURE.ID_ADDITEM_DESCRIPTIONDUPREC,
        duplicate.getCatEntry());
    });
  }
}
