/*
 * Starts the Norvora RMI server on a loopback port found free and calls it the way a remote client
 * does, through an IIOP JNDI lookup of the home followed by create. The port is stored in
 * norvora.environment.tnameserv.port, and client() reads that property back to build its provider
 * URL, so start must run before any client call. One test checks results and the application error
 * across the wire. The other starts a timer task on a 200 ms period and polls the counter it
 * increments until the counter reaches two or ten seconds pass.
 */
package norvora.util.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.exception.SvrRemoteException;
import norvora.util.test.TestDatabase;
import norvora.util.test.app.impl.CounterImpl;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TestTransaction;
import norvora.util.transaction.TimerInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Norvora server started in the test on a free loopback port, called from
 * a client JNDI context; a timer task running through it. Authorisation off.
 */
class RMIServerTest {

  private static final String kCounter = "norvora.util.test.app.intf.Counter.";

  @BeforeAll
  static void start() throws Exception {
    final int port;
    // Port 0 lets the system choose a free port; the socket is closed again at once, and only its
    // number is kept.
    try (ServerSocket free = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    System.setProperty("norvora.environment.tnameserv.port",
      String.valueOf(port));
    System.setProperty("norvora.security.disable.authorisation", "true");
    TestDatabase.init();
    TestDatabase.execute(CounterImpl.kCreateTable);
    RMIServer.start(port);
  }

  @Test
  void clientGetsTheResultOrTheApplicationError() throws Exception {
    final RMIMethod method = client();
    assertEquals(5L, method.invoke(kCounter + "add", new Object[] {"a", 5L}));
    // 8 is 5 plus 3 on code a, so the server keeps the total between remote calls.
    assertEquals(8L, method.invoke(kCounter + "add", new Object[] {"a", 3L}));

    final SvrRemoteException e = assertThrows(SvrRemoteException.class,
      () -> method.invoke(kCounter + "addAndFail", new Object[] {"b", 7L}));
    // The catalog text reaches the remote client unchanged.
    assertEquals("The code b was not found in code table COUNTER.",
      e.getMessage());
  }

  @Test
  void timerTaskRunsItsMethodOnItsSchedule() throws Exception {
    final TimerTask task = new TimerTask();
    task.methodName = kCounter + "increment";
    task.argument = "ticks";
    // The task is started inside a committed transaction; a positive taskID afterwards shows that
    // starting it assigned an id.
    TestTransaction.commit(connection -> TimerInfo.startTask(0, 200, task));
    assertTrue(task.taskID > 0);

    final RMIMethod method = client();
    // Polls every 100 ms until two ticks are seen or ten seconds have passed; the final assertion
    // reports the last count on failure.
    final long deadline = System.currentTimeMillis() + 10000;
    long ticks = 0;
    while (ticks < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
      // Adding 0 reads the current ticks count without changing it.
      ticks = (Long) method.invoke(kCounter + "add", new Object[] {"ticks", 0L});
    }
    assertTrue(ticks >= 2, "ticks: " + ticks);
  }

  /** Looks up the server's home as a client does and creates a method. */
  private static RMIMethod client() throws Exception {
    final Properties environment = new Properties();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, RMIServer.kNamingFactory);
    // Uses the same port property that start set, so the client reaches the server started above.
    environment.put(Context.PROVIDER_URL, "iiop://localhost:"
      + System.getProperty("norvora.environment.tnameserv.port"));
    final Object home = new InitialContext(environment)
      .lookup("NorvoraServerRMIHome");
    // narrow converts the IIOP reference to the home interface before create is called on it.
    return ((RMIMethodHome) PortableRemoteObject.narrow(home,
      RMIMethodHome.class)).create();
  }
}
