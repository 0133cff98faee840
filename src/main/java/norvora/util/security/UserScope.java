package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Tells external users from internal ones. Configured by the property
 * <code>norvora.custom.userscope.implementation</code>.
 *
 * @see UserScopeFactory
 */
public interface UserScope {

  /**
   * Tells whether a user is an external user.
   *
   * @param userName the user name
   * @return true if the user is external
   */
  boolean isUserExternal(String userName)
      throws AppException, InformationalException;
}
