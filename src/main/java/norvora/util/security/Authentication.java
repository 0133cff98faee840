package norvora.util.security;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.Remote;
import javax.security.auth.login.FailedLoginException;

/**
 * The authentication (log in) and logout methods.
 */
@Remote
public interface Authentication extends java.rmi.Remote {

  /**
   * Indicates that the user logging in is an internal user.
   */
  public static final String kInternalUserType = "INTERNAL";

  /**
   * Indicates that the user logging in is an external user.
   */
  public static final String kExternalUserType = "EXTERNAL";

  // ______________________________________________________________________
  /**
   * Log in the user with the given <tt>username</tt> and <tt>password</tt>.
   *
   * <p> The principal returned will correspond to the mechanism used to
   * retrieve the user details e.g for LDAP the DN of the LDAP user.
   *
   * @param username  The user ID of the user
   * @param password  The password the user supplied
   *
   * @return The returned principal
   *
   * @throws FailedLoginException
   *         The login details (username and password) are not correct
   */
  public abstract Principal login(String username, String password)
    throws FailedLoginException, RemoteException;

  // ______________________________________________________________________
  /**
   * Log in the user with the given <tt>username</tt> and <tt>password</tt>.
   *
   * <p> The principal returned will correspond to the mechanism used to
   * retrieve the user details e.g for LDAP the DN of the LDAP user.
   *
   * @param username  The user ID of the user
   * @param password  The password the user supplied
   * @param userType  External or Internal user type
   *
   * @return The returned principal
   *
   * @throws FailedLoginException
   *         The login details (username and password) are not correct
   */
  public abstract Principal login(String username, String password,
    String userType) throws FailedLoginException, RemoteException;

  // ______________________________________________________________________
  /**
   * <p> As per login(String, String, String) but one additional parameter.
   *
   * @param ignoreLock Whether the account lock should be ignored
   *
   * @throws FailedLoginException
   *         The login details (username and password) are not correct
   */
  public abstract Principal login(String username, String password,
    String userType, boolean ignoreLock) throws FailedLoginException,
    RemoteException;

  // ______________________________________________________________________
  /**
   * Logout session
   *
   * @return Whether the logout succeeded
   */
  public abstract boolean logout() throws RemoteException;

}
