package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.LocalisableString;
import norvora.util.invoke.RMIServer;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.FailedLoginException;

import org.omg.CORBA.ORB;

/**
 * The log in of the Norvora server run outside an application server. The
 * principal of the user logged in is held for the process: transactions
 * started without an EJB context run as that user (see
 * {@link #getNorvoraPrincipal()}) until {@link #logout()}.
 */
public class RMIAuthentication extends PortableRemoteObject
    implements Authentication {

  /** The user logged in, null if none. */
  private static volatile NorvoraPrincipal stPrincipal;

  /** The ORB the remote objects of this class are joined to. */
  private static ORB stORB;

  /**
   * Creates and exports the remote object, joined to an ORB so that it can
   * be passed on and unexported.
   *
   * @throws RemoteException if the object cannot be exported
   */
  public RMIAuthentication() throws RemoteException {

    Util.getTie(this).orb(getORB());
  }

  /** Returns the ORB of this class, created on first use. */
  private static synchronized ORB getORB() {

    if (stORB == null) {
      RMIServer.setClientOrbProperties();
      stORB = ORB.init(new String[0], null);
    }
    return stORB;
  }

  /**
   * Returns the principal of the user logged in.
   *
   * @return the principal, or null if no user is logged in
   */
  public static NorvoraPrincipal getNorvoraPrincipal() {

    return stPrincipal;
  }

  /**
   * Makes the given user the user logged in.
   *
   * @param principal the user
   */
  protected void setPrincipal(final NorvoraPrincipal principal) {

    stPrincipal = principal;
  }

  /**
   * Logs in an internal user.
   *
   * @see #login(String, String, String, boolean)
   */
  public Principal login(final String username, final String password)
      throws FailedLoginException, RemoteException {

    return login(username, password, kInternalUserType, false);
  }

  /**
   * Logs in a user of the given type.
   *
   * @see #login(String, String, String, boolean)
   */
  public Principal login(final String username, final String password,
      final String userType) throws FailedLoginException, RemoteException {

    return login(username, password, userType, false);
  }

  /**
   * Logs in a user. When a custom authenticator is configured it checks the
   * password and the Norvora authenticator the identity only; otherwise the
   * Norvora authenticator for the user type checks both. With alternate
   * logins enabled an internal user may give a login ID. The Norvora tables
   * keep no account lock, so <code>ignoreLock</code> has nothing to ignore.
   *
   * @param username the user name or login ID
   * @param password the password
   * @param userType INTERNAL (null, "") or EXTERNAL
   * @param ignoreLock whether the account lock should be ignored
   * @return the principal of the user now logged in
   * @throws FailedLoginException if the user name or password is wrong
   * @throws RemoteException if the user cannot be authenticated
   */
  public Principal login(final String username, final String password,
      final String userType, final boolean ignoreLock)
      throws FailedLoginException, RemoteException {

    final boolean internal = userType == null || userType.length() == 0
        || kInternalUserType.equals(userType);
    String userName = username;

    if (internal && Configuration
        .getBooleanProperty("norvora.security.altlogin.enabled")) {
      userName = NorvoraSecurity.getUserNameForLoginID(username);
    }
    final CustomAuthenticator customAuthenticator =
        NorvoraAuthenticatorFactory.getCustomAuthenticator();
    boolean authenticated;

    try {
      authenticated = customAuthenticator == null
          || customAuthenticator.authenticateUser(username, password);
      authenticated = authenticated && NorvoraAuthenticatorFactory
          .getAuthenticator(userType, customAuthenticator != null)
          .authenticateUser(userName, password, userType);
    } catch (final AppException e) {
      throw new RemoteException(e.getMessage(), e);
    } catch (final InformationalException e) {
      throw new RemoteException(e.getMessage(), e);
    }
    if (!authenticated) {
      throw new FailedLoginException(new LocalisableString(
          INFRASTRUCTURE.ID_UNSUCCESSFUL_LOGIN).arg(username).getMessage());
    }
    final NorvoraPrincipal principal = new NorvoraPrincipal(username);

    setPrincipal(principal);
    return principal;
  }

  /**
   * Logs out the user logged in.
   *
   * @return true if a user was logged in
   */
  public boolean logout() {

    final boolean loggedIn = stPrincipal != null;

    stPrincipal = null;
    return loggedIn;
  }
}
