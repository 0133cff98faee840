package norvora.util.invoke;

import norvora.util.resources.Configuration;
import norvora.util.security.RMIAuthentication;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

/**
 * The Norvora server out of an application server: an ORB with a transient
 * CosNaming name service on the loopback port
 * <code>norvora.environment.tnameserv.port</code> (default 1221), in which an
 * {@link RMIMethodHomeImpl} is bound as <code>NorvoraServerRMIHome</code> -
 * the name that RMI clients, the JMS Lite MDBs and {@link RMITimer} look up -
 * and an {@link RMIAuthentication} as
 * <code>NorvoraServerRMIAuthentication</code>, through which a client logs in
 * the user its calls run as.
 */
public final class RMIServer {

  /** The JNDI factory of the CosNaming name service (GlassFish CORBA). */
  public static final String kNamingFactory =
    "org.glassfish.jndi.cosnaming.CNCtxFactory";

  /** The ORB property bounding a client's connection attempts. */
  private static final String kConnectTimeouts =
    "com.sun.corba.ee.transport.ORBTCPConnectTimeouts";

  /** Without it gmbal fails the ORB's start on Java 17. */
  private static final String kNoMultipleUpperBounds =
    "org.glassfish.gmbal.no.multipleUpperBoundsException";

  private RMIServer() {
  }

  /**
   * Starts the server on the configured port and blocks until it is stopped.
   *
   * @param args Not used.
   * @throws Exception If the server cannot start.
   */
  public static void main(final String[] args) throws Exception {

    final String port = Configuration.getProperty(
      "norvora.environment.tnameserv.port");

    start(port == null ? 1221 : Integer.parseInt(port)).run();
  }

  /**
   * Starts the name service on a loopback port and binds the home and the
   * log in in it.
   *
   * @param port The port of the name service and the exported objects.
   * @return The ORB serving them.
   * @throws NamingException If the home or the log in cannot be bound.
   * @throws RemoteException If the home or the log in cannot be created.
   */
  public static ORB start(final int port) throws NamingException,
    RemoteException {

    System.setProperty(kNoMultipleUpperBounds, "true");

    final Properties orbProperties = new Properties();
    orbProperties.setProperty("com.sun.corba.ee.POA.ORBPersistentServerPort",
      String.valueOf(port));
    orbProperties.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    final ORB orb = ORB.init(new String[0], orbProperties);

    new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb);

    final Hashtable<String, Object> environment = new Hashtable<>();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, kNamingFactory);
    environment.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
    environment.put("java.naming.corba.orb", orb);
    environment.put(Context.STATE_FACTORIES,
      "org.glassfish.jndi.cosnaming.RemoteToCorba");
    final Context context = new InitialContext(environment);
    context.rebind("NorvoraServerRMIHome", new RMIMethodHomeImpl());
    final RMIAuthentication authentication = new RMIAuthentication();
    Util.getTie(authentication).orb(orb);
    context.rebind("NorvoraServerRMIAuthentication", authentication);
    context.close();

    return orb;
  }

  /**
   * Sets, unless set already, the system properties this process's client ORB
   * needs: bounded connection attempts, so that a client fails in seconds when
   * no server runs, and gmbal's switch without which the ORB does not start
   * on Java 17. Call before the first client context is made.
   */
  public static void setClientOrbProperties() {
    System.getProperties().putIfAbsent(kConnectTimeouts, "100:3000:100:1000");
    System.getProperties().putIfAbsent(kNoMultipleUpperBounds, "true");
  }
}
