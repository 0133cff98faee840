/*
 * Checks that an insert made in a rolled-back Norvora transaction is absent when a later committed
 * transaction reads the table.
 */
package norvora.util.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import norvora.util.test.TestDatabase;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A rolled back transaction leaves no row.
 */
public class RollbackTest {

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    // Created outside any transaction, so the table exists before the test runs. Without IF NOT
    // EXISTS, this can run only once per database.
    TestDatabase.execute("CREATE TABLE TXROW (ID INT)");
  }

  @Test
  void rollbackLeavesNoRow() throws Exception {
    TestTransaction.rollback(c -> c.createStatement()
      .executeUpdate("INSERT INTO TXROW VALUES (1)"));
    TestTransaction.commit(c -> {
      try (ResultSet rs = c.createStatement().executeQuery(
        "SELECT COUNT(*) FROM TXROW")) {
        rs.next();
        // Zero rows shows the insert was undone.
        assertEquals(0, rs.getInt(1));
      }
    });
  }
}
