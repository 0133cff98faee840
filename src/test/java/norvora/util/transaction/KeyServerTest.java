/*
 * Checks that UniqueID hands out two different ids inside a transaction that is then rolled back,
 * and that the KEYSERVER row for key set DEFAULT still shows a block beyond both ids afterwards.
 */
package norvora.util.transaction;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.test.TestDatabase;
import norvora.util.type.UniqueID;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The key server hands out distinct ids from blocks reserved outside the
 * caller's transaction.
 */
public class KeyServerTest {

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  @Test
  void idsDifferAndTheirBlockOutlivesARollback() throws Exception {
    final long[] ids = new long[2];
    // Rolling this transaction back tests that the block reservation is not undone with it.
    TestTransaction.rollback(c -> {
      ids[0] = UniqueID.nextUniqueID();
      ids[1] = UniqueID.nextUniqueID();
    });
    assertNotEquals(ids[0], ids[1]);
    TestTransaction.commit(c -> {
      try (ResultSet rs = c.createStatement().executeQuery("SELECT"
        + " NEXTUNIQUEIDBLOCK FROM KEYSERVER WHERE KEYSETNAME = 'DEFAULT'")) {
        rs.next();
        // NEXTUNIQUEIDBLOCK above both ids shows the reserved block was kept despite the rollback.
        assertTrue(rs.getLong(1) > Math.max(ids[0], ids[1]));
      }
    });
  }
}
