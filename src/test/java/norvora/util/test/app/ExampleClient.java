package norvora.util.test.app;

import norvora.util.invoke.RMIMethod;
import norvora.util.invoke.RMIMethodHome;
import norvora.util.invoke.RMIServer;
import norvora.util.security.Authentication;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * The README's example client, run in a process of its own: looks up the
 * Norvora server's home, creates an RMIMethod, adds to a counter of the
 * example application and prints the total it read back from the database.
 * Arguments: the counter's name and the amount, then optionally a user name
 * and password to log in with before the call and log out after it.
 */
public final class ExampleClient {

  private ExampleClient() {
  }

  /**
   * @param args The counter's name and the amount to add.
   * @throws Exception If the call fails.
   */
  public static void main(final String[] args) throws Exception {
    final Properties environment = new Properties();
    // The naming factory comes from RMIServer, and the provider is an IIOP URL on this host.
    environment.put(Context.INITIAL_CONTEXT_FACTORY, RMIServer.kNamingFactory);
    // The port defaults to 1221 unless the system property norvora.environment.tnameserv.port sets
    // it.
    environment.put(Context.PROVIDER_URL, "iiop://localhost:"
      + System.getProperty("norvora.environment.tnameserv.port", "1221"));
    RMIServer.setClientOrbProperties();
    final Context context = new InitialContext(environment);
    final Authentication authentication = (Authentication) PortableRemoteObject
      .narrow(context.lookup("NorvoraServerRMIAuthentication"),
        Authentication.class);
    // Logs in only when both a user name and a password are given, so a lone third argument is
    // ignored.
    if (args.length > 3) {
      authentication.login(args[2], args[3]);
    }
    final Object home = context.lookup("NorvoraServerRMIHome");
    final RMIMethod method = ((RMIMethodHome) PortableRemoteObject.narrow(
      home, RMIMethodHome.class)).create();
    try {
      // The method is named by its intf interface. Fewer than two arguments, or a non-numeric
      // amount, throws before the call is made.
      System.out.println(method.invoke("norvora.util.test.app.intf.Counter.add",
        new Object[] {args[0], Long.valueOf(args[1])}));
    } finally {
      // Logs out in finally so the session ends even when the call fails, under the same condition
      // as the login.
      if (args.length > 3) {
        authentication.logout();
      }
    }
  }
}
