/*
 * Checks two rules on the H2 setup. The current database flavour must classify a connection error
 * by its SQLState apart from other errors, and the pool must reject a maximum of zero connections
 * and keep its previous value.
 */
package norvora.util.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.dataaccess.DatabaseFlavour.ExceptionType;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.H2PooledDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules mended in place: connection errors are told from unknown errors, and
 * a pool refuses a maximum below one.
 */
public class DataAccessSlipsTest {

  @BeforeAll
  static void init() {
    TestDatabase.init();
  }

  @Test
  void unclassifiedErrorIsNotCannotConnect() {
    final DatabaseFlavour h2 = DatabaseFlavour.getCurrentFlavour();
    // SQLState class 08 is a connection exception in standard SQL, so it maps to cannot connect.
    // Class 42 is a syntax or access error and must map to something else.
    assertEquals(ExceptionType.kCannotConnect, h2.diagnoseException("08001", 90067));
    assertNotEquals(ExceptionType.kCannotConnect, h2.diagnoseException("42000", 42102));
  }

  @Test
  void poolRefusesMaximumBelowOne() {
    final H2PooledDataSource pool = new H2PooledDataSource();
    assertThrows(IllegalArgumentException.class, () -> pool.setMaxConnections(0));
    // The refused call leaves the default of 10 in place.
    assertEquals(10, pool.getMaxConnections());
  }
}
