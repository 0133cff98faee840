package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * An authenticator of the application's own (e.g. a directory), named by the
 * property <code>norvora.custom.authentication.implementation</code>. When
 * one is configured it checks the password and Norvora checks the identity
 * only.
 *
 * @see NorvoraAuthenticatorFactory#getCustomAuthenticator()
 */
public interface CustomAuthenticator {

  /**
   * Authenticates a user.
   *
   * @param userName the user name
   * @param password the password
   * @return true if the user name and password are correct
   */
  boolean authenticateUser(String userName, String password)
      throws AppException, InformationalException;
}
