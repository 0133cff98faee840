package norvora.util.internal.security.impl;

import norvora.util.exception.AppRuntimeException;
import norvora.util.security.EncryptionUtil;
import norvora.util.security.NorvoraAuthenticator;

import java.security.GeneralSecurityException;

/**
 * The default authenticator: checks the password against the encrypted
 * password stored for the user on the USERS table.
 */
public class NorvoraRDBMSAuthenticatorImpl implements NorvoraAuthenticator {

  /**
   * Authenticates the user against the stored password.
   *
   * @param UserName User name
   * @param Password User Password
   * @param UserType User type (internal)
   * @return true if the user exists and the password is the stored one
   */
  public boolean authenticateUser(final String UserName,
      final String Password, final String UserType) {

    final String storedPassword =
        new SecurityCacheLoaderImpl().readPassword(UserName);

    if (storedPassword == null || Password == null) {
      return false;
    }
    try {
      return Password.equals(EncryptionUtil.decryptPassword(storedPassword));
    } catch (final GeneralSecurityException e) {
      throw new AppRuntimeException(e);
    }
  }
}
