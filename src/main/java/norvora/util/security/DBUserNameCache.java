package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps user names, ignoring case, to the user names as stored on the USERS
 * table. Used instead of the security cache when authorisation is disabled
 * and user names are not case sensitive.
 */
class DBUserNameCache {

  /** Upper case user name to the stored user name. */
  private final Map<String, String> upperToDBUserName =
      new ConcurrentHashMap<String, String>();

  /**
   * Loads every user of the USERS table.
   *
   * @throws AppRuntimeException if the users cannot be read
   */
  DBUserNameCache() throws AppRuntimeException {

    try {
      final SecurityCacheLoader loader = (SecurityCacheLoader) Class
          .forName(NorvoraSecurity.kLoaderName).newInstance();
      final List<UserRoleDetails> users = loader.readAllUsers();

      for (final UserRoleDetails user : users) {
        refreshUserInCache(user.getUserName());
      }
    } catch (final AppException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (final InformationalException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (final ReflectiveOperationException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (final AppRuntimeException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    }
  }

  /**
   * Returns the user name as stored.
   *
   * @param userName the user name in any case
   * @return the stored user name, or the given one if the user is unknown
   */
  String getDBUserName(final String userName) {

    final String dbUserName = upperToDBUserName.get(userName.toUpperCase());

    return dbUserName == null ? userName : dbUserName;
  }

  /**
   * Adds or replaces a user.
   *
   * @param userName the user name as stored
   */
  void refreshUserInCache(final String userName) {

    upperToDBUserName.put(userName.toUpperCase(), userName);
  }

  /**
   * Tells whether the user is known, ignoring case.
   *
   * @param userName the user name
   * @return true if the user is on the USERS table
   */
  boolean isUserInCache(final String userName) {

    return upperToDBUserName.containsKey(userName.toUpperCase());
  }
}
