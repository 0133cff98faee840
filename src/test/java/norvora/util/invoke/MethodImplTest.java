/*
 * Calls Counter business methods by their qualified names through MethodImpl against the test
 * database, with authorisation switched off before any call. The counter table is created once for
 * the class. Each test uses its own code, a, b or c, so their counts stay apart. Together they
 * show that add accumulates per code, that an application error arrives as SvrRemoteException with
 * catalog text, and that a failing call's write does not persist.
 */
package norvora.util.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.exception.SvrRemoteException;
import norvora.util.test.TestDatabase;
import norvora.util.test.app.impl.CounterImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Business method calls through MethodImpl, authorisation disabled.
 */
class MethodImplTest {

  private static final String kCounter = "norvora.util.test.app.intf.Counter.";

  @BeforeAll
  static void init() throws Exception {
    // Set first, before the database is prepared or any method is invoked.
    System.setProperty("norvora.security.disable.authorisation", "true");
    TestDatabase.init();
    TestDatabase.execute(CounterImpl.kCreateTable);
  }

  @Test
  void returnsTheResultReadFromTheDatabase() throws Exception {
    final MethodImpl method = new MethodImpl();
    assertEquals(5L, method.invoke(kCounter + "add", new Object[] {"a", 5L}));
    // 8 is the earlier 5 plus 3 on code a, so the total persists between calls.
    assertEquals(8L, method.invoke(kCounter + "add", new Object[] {"a", 3L}));
  }

  @Test
  void appExceptionReachesTheCallerWithTheCatalogText() {
    // This overload takes "en" ahead of the method name, and the message is then expected in
    // English.
    final SvrRemoteException e = assertThrows(SvrRemoteException.class,
      () -> new MethodImpl().invoke("en", kCounter + "addAndFail",
        new Object[] {"b", 7L}));
    assertEquals("The code b was not found in code table COUNTER.",
      e.getMessage());
  }

  @Test
  void failingMethodsWriteIsRolledBack() throws Exception {
    final MethodImpl method = new MethodImpl();
    assertThrows(SvrRemoteException.class, () -> method.invoke(
      kCounter + "addAndFail", new Object[] {"c", 7L}));
    // Getting 1 rather than 8 shows that the 7 added by addAndFail on code c was not kept.
    assertEquals(1L, method.invoke(kCounter + "add", new Object[] {"c", 1L}));
  }
}
