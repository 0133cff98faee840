package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * External access security (EAS): the application's account store for
 * external users, i.e. users that are not on the USERS table. Configured by
 * the property <code>norvora.custom.externalaccess.implementation</code>.
 *
 * @see ExternalAccessSecurityFactory
 */
public interface ExternalAccessSecurity {

  /**
   * Authenticates an external user.
   *
   * @param userName the user name
   * @param password the password
   * @return true if the user name and password are correct
   */
  boolean authenticate(String userName, String password)
      throws AppException, InformationalException;

  /**
   * Returns the security role of an external user.
   *
   * @param userName the user name
   * @return the role, or null if the user is not an external user
   */
  String getSecurityRole(String userName)
      throws AppException, InformationalException;

  /**
   * Returns the user name registered for an external user or login ID.
   *
   * @param userName the user name or login ID
   * @return the registered user name, or null if there is none
   */
  String getRegisteredUserName(String userName)
      throws AppException, InformationalException;

  /**
   * Returns the type of an external user.
   *
   * @param userName the user name
   * @return the user type
   */
  String getUserType(String userName)
      throws AppException, InformationalException;
}
