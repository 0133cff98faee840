package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Interface for a class that authenticates users.
 */
public interface NorvoraAuthenticator {

  /** Authenticate the user 
   * against the authenticator implementation.
   *
   * @param UserName User name
   * @param Password User Password
   * @param UserType User type
   *
   * @return true if user authenticated, false otherwise
   *
   */
  boolean authenticateUser(String UserName, String Password, String UserType)
      throws AppException, InformationalException;
}
