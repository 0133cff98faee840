package norvora.util.internal.security.impl;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.security.ExternalAccessSecurity;
import norvora.util.security.ExternalAccessSecurityFactory;
import norvora.util.security.NorvoraAuthenticator;

/**
 * Authenticates external users through the external access security (EAS)
 * implementation the application configures.
 */
public class EASAuthenticatorImpl implements NorvoraAuthenticator {

  /**
   * Authenticates the external user through the external access security.
   *
   * @param UserName User name
   * @param Password User Password
   * @param UserType User type (external)
   * @return true if the external access security accepts the user
   * @throws AppRuntimeException if no external access security is configured
   */
  public boolean authenticateUser(final String UserName,
      final String Password, final String UserType)
      throws AppException, InformationalException {

    final ExternalAccessSecurity externalAccessSecurity =
        ExternalAccessSecurityFactory.newInstance();

    if (externalAccessSecurity == null) {
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_EAS_NOT_CONFIGURED);
    }
    return externalAccessSecurity.authenticate(UserName, Password);
  }
}
