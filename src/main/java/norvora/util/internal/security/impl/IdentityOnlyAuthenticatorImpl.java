package norvora.util.internal.security.impl;

import norvora.util.security.NorvoraAuthenticator;

/**
 * Authenticates the identity only: the user must exist on the USERS table.
 * Used when the password is checked elsewhere (a custom authenticator).
 */
public class IdentityOnlyAuthenticatorImpl implements NorvoraAuthenticator {

  /**
   * Checks that the user exists.
   *
   * @param UserName User name
   * @param Password User Password (not checked)
   * @param UserType User type (internal)
   * @return true if the user exists
   */
  public boolean authenticateUser(final String UserName,
      final String Password, final String UserType) {

    return new SecurityCacheLoaderImpl().isUserOnTable(UserName);
  }
}
