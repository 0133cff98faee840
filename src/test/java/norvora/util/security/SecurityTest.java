/*
 * Sets up a test database where role CLERK reaches the SID of Counter.add through group COUNTERS
 * and role GUEST reaches no group, then checks that logins verify salted password hashes and that
 * calls are allowed or denied by role. Calls are made in process, through BatchMethod for a named
 * user, and through a remote client of a started RMIServer. Denied calls are checked by counting
 * rows in AUTHORISATIONFAILURELOG. The logged-in principal is read through a static accessor, so
 * every test logs out afterwards.
 */
package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.BatchMethod;
import norvora.util.internal.security.impl.NorvoraRDBMSAuthenticatorImpl;
import norvora.util.internal.security.impl.SecurityCacheLoaderImpl;
import norvora.util.invoke.MethodImpl;
import norvora.util.invoke.RMIMethod;
import norvora.util.invoke.RMIMethodHome;
import norvora.util.invoke.RMIServer;
import norvora.util.test.TestDatabase;
import norvora.util.test.app.impl.CounterImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authorisation on (the default): role CLERK holds the SID of Counter.add,
 * role GUEST holds nothing. Users log in through RMIAuthentication, in
 * process or through the Norvora server, or run as the batch user.
 */
class SecurityTest {

  /**
   * kAdd is the method name passed to invoke, while kFid is the function identifier stored in
   * SECURITYFID and looked up in the failure log; the two strings differ.
   */
  private static final String kAdd = "norvora.util.test.app.intf.Counter.add";

  private static final String kFid = "norvora.util.test.app.Counter.add";

  @BeforeAll
  static void init() throws Exception {
    // The grant chain runs CLERK to COUNTERS to SID Counter.add to the enabled kFid, so only clerk
    // may add; GUEST is on no SECURITYROLEGROUP row.
    TestDatabase.init();
    TestDatabase.execute(CounterImpl.kCreateTable,
      "INSERT INTO SECURITYROLE VALUES ('CLERK'), ('GUEST')",
      "INSERT INTO USERS VALUES ('clerk', 'CLERK', '" + hash("secret") + "'),"
        + " ('guest', 'GUEST', '" + hash("secret") + "'),"
        + " ('visitor', 'GUEST', '" + hash("secret") + "')",
      "INSERT INTO SECURITYIDENTIFIER VALUES ('Counter.add', 'FUNCTION')",
      "INSERT INTO SECURITYFID VALUES ('" + kFid + "', 'Counter.add', '1')",
      "INSERT INTO SECURITYGROUPSID VALUES ('COUNTERS', 'Counter.add')",
      "INSERT INTO SECURITYROLEGROUP VALUES ('CLERK', 'COUNTERS')");
  }

  /**
   * Each call draws a new random salt, so the three users given "secret" store three different
   * values, which loginChecksThePassword relies on.
   */
  private static String hash(final String password) {
    return NorvoraRDBMSAuthenticatorImpl.hashPassword(password);
  }

  /**
   * Without this, a principal left by one test would still be set when the next test starts.
   */
  @AfterEach
  void logout() throws Exception {
    new RMIAuthentication().logout();
  }

  @Test
  void loginChecksThePassword() throws Exception {
    final RMIAuthentication authentication = new RMIAuthentication();
    // A wrong password and an unknown user both fail in the same way, and neither sets a
    // principal.
    assertThrows(FailedLoginException.class,
      () -> authentication.login("clerk", "wrong"));
    assertThrows(FailedLoginException.class,
      () -> authentication.login("nobody", "secret"));
    assertNull(RMIAuthentication.getNorvoraPrincipal());
    final SecurityCacheLoaderImpl loader = new SecurityCacheLoaderImpl();
    assertNotEquals(loader.readPassword("clerk"), loader.readPassword("guest"),
      "the same password is stored with a salt of its own");

    assertEquals("clerk", authentication.login("clerk", "secret").getName());
    assertEquals("clerk", RMIAuthentication.getNorvoraPrincipal().getName());
    assertTrue(authentication.logout());
    assertNull(RMIAuthentication.getNorvoraPrincipal());
  }

  @Test
  void onlyTheUserWhoseRoleHoldsTheSIDMayCall() throws Exception {
    final RMIAuthentication authentication = new RMIAuthentication();
    authentication.login("clerk", "secret");
    // Adding 2 to counter "x" returns its new total, 2.
    assertEquals(2L, new MethodImpl().invoke(kAdd, new Object[] {"x", 2L}));

    // Logging in again without logging out makes guest the caller in place of clerk.
    authentication.login("guest", "secret");
    final SvrRemoteException e = assertThrows(SvrRemoteException.class,
      () -> new MethodImpl().invoke("en", kAdd, new Object[] {"x", 2L}));
    assertEquals("The user is not authorised to call this method.",
      e.getMessage());
    // A single denied call writes exactly one failure row for guest and kFid.
    assertEquals(1, failures("guest"));
  }

  @Test
  void batchMethodRunsAsTheNamedUser() throws Exception {
    assertEquals(5L, new BatchMethod().batchInvoke(kAdd,
      new Object[] {"y", 5L}, "clerk"));
    assertThrows(SvrRemoteException.class, () -> new BatchMethod()
      .batchInvoke(kAdd, new Object[] {"y", 5L}, "batchguest"));
    assertEquals(1, failures("batchguest"));
    assertFalse(failures("clerk") > 0);
  }

  @Test
  void clientLogsInThroughTheServerAndItsCallsRunAsThatUser() throws Exception {
    final int port;
    // Binding port 0 on loopback makes the system pick a free port; the socket closes at the end
    // of this block so RMIServer can bind that port.
    try (ServerSocket free = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    RMIServer.start(port);
    final Properties environment = new Properties();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, RMIServer.kNamingFactory);
    environment.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
    final Context context = new InitialContext(environment);
    final Authentication authentication = (Authentication) PortableRemoteObject
      .narrow(context.lookup("NorvoraServerRMIAuthentication"),
        Authentication.class);
    final RMIMethod method = ((RMIMethodHome) PortableRemoteObject.narrow(
      context.lookup("NorvoraServerRMIHome"), RMIMethodHome.class)).create();

    assertThrows(FailedLoginException.class,
      () -> authentication.login("clerk", "wrong"));
    assertEquals("clerk", authentication.login("clerk", "secret").getName());
    // Counter "r" keeps its total between remote calls: adding 3 gives 3, then adding 4 gives 7.
    assertEquals(3L, method.invoke(kAdd, new Object[] {"r", 3L}));
    assertEquals(7L, method.invoke(kAdd, new Object[] {"r", 4L}));

    // A new login on the same remote Authentication changes the user that the method object's
    // later calls run as.
    authentication.login("visitor", "secret");
    final SvrRemoteException e = assertThrows(SvrRemoteException.class,
      () -> method.invoke(kAdd, new Object[] {"r", 1L}));
    assertEquals("The user is not authorised to call this method.",
      e.getMessage());
    assertEquals(1, failures("visitor"));
    assertTrue(authentication.logout());
  }

  /** Counts the logged authorisation failures of a user for Counter.add. */
  private static int failures(final String userName) throws Exception {
    // Opens its own JDBC connection to the H2 file database, so the count sees only committed
    // failure rows.
    try (Connection c = DriverManager.getConnection(
      "jdbc:h2:file:" + new java.io.File("target/h2db").getAbsolutePath()
        + "/norvora;schema=norvora", "norvora", "norvora");
      ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM"
        + " AUTHORISATIONFAILURELOG WHERE IDENTIFIER = '" + kFid
        + "' AND USERNAME = '" + userName + "'")) {
      r.next();
      return r.getInt(1);
    }
  }
}
