package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DatabaseException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.transaction.SQLQueryCacheAdmin;
import norvora.util.type.StringList;

/**
 *    The <code>NorvoraSecurity</code> class is used to provide security access
 *    to any installation of Norvora.  Most of the functionality is
 *    internal but some important methods are required globally
 *    such as authoriseSID and getUserNameForLoginID.
 *
 * <p>
 * The class facilitates the following functions :
 * </p>
 * <ul>
 * <li> authorise SIDs and FIDs for a user using the security cache.</li>
 * <li> read the SIDs of a given type.</li>
 * <li> allow the lookup of a UserName for a LoginID and of an alternative
 * LoginID for a UserName.</li>
 * </ul>
 *
 */
public final class NorvoraSecurity {

  /**
   * Class name for loading a implementation class for a <code>SecurityCacheLoader</code>
   */
  final static String kLoaderName =
      "norvora.util.internal.security.impl.SecurityCacheLoaderImpl";

  /**
   * Lock object for updating the cache outside the static initializer
   */
  private static final Object kLock = new Object();

  /**
   * Holds the failure from building the cache in the static block. checkSecurityCacheStatus
   * rethrows it on every call until reloadCache succeeds.
   */
  private static AppRuntimeException stInitException;
  /**
   * Non-null only when authorisation is enabled and the cache was built, either in the static
   * block or by reloadCache.
   */
  private static SecurityCache stSecurityCache;
  /**
   * Non-null only when authorisation is disabled and user names are case insensitive.
   */
  private static DBUserNameCache stDBUserNameCache;

  /**
   * Set once in the static block and never changed afterwards.
   */
  private static boolean stUseAuthorisation = false;

  /**
   * Created lazily by getSecurityNamesByType and then reused.
   */
  private static SecurityCacheLoader stSecurityCacheLoader;

  /**
   * Indicates that the static initialization of the security cache of this class
   * has not yet finished.
   */
  private static volatile boolean stLoading = true;

  static {

    try {
      // An exception from reading configuration escapes the static block and fails class
      // initialization. stLoading is still cleared by the finally.
      boolean disableAuthorisation =
          Configuration.getBooleanProperty("norvora.security.disable.authorisation");
      /*
       * Determines whether user names are case sensitive.
       */
      boolean caseSensitive = Configuration.getBooleanProperty(
          "norvora.security.casesensitive", true);

      // With authorisation disabled no SecurityCache is built, so every method that consults
      // checkSecurityCacheStatus skips it.
      if (disableAuthorisation) {
        // DBUserNameCache is only needed if user names are
        // case insensitive
        if (!caseSensitive) {
          stDBUserNameCache = new DBUserNameCache();
        }
      } else {
        // Set before the cache is built, so a failed build still leaves authorisation enabled. The
        // failure then surfaces on each later check instead of everything being allowed.
        stUseAuthorisation = true;
        // Load the security cache
        try {
          stSecurityCache = new SecurityCache();
        } catch (AppRuntimeException e) {
          // Stored rather than thrown so the class still initializes.
          stInitException = e;
        }
      }
    } finally {
      // Other threads wait while a class initializes. So only code this thread runs during the
      // static block can see stLoading as true, such as calls back into this class from the cache
      // constructors.
      stLoading = false;
    }
  }

  /**
   * Private constructor. Class is only used to absorb all the static
   * codes and methods.
   */
  private NorvoraSecurity() {

    // nothing
  }

  // ___________________________________________________________________________
  /**
   * Check the status of the Security Cache
   * @throws AppRuntimeException Any exceptions are returned to the caller.
   * @return Whether the check security cache has been disabled or not
   **/
  private static boolean checkSecurityCacheStatus() throws AppRuntimeException {

    // Returns true when authorisation is disabled; callers treat true as "skip the cache".
    if (!stUseAuthorisation) {

      return true;

    } else {
      if (stInitException != null) {

        // Thrown only when authorisation is enabled but the cache could not be built.
        throw stInitException;
      }
      return false;
    }
  }

  // ___________________________________________________________________________
  /**
   * Determines whether the user is authorised for the SID.<br>
   *
   * @param sidName  The name of the SID
   * @param userName The userName of the user to authorise a SID name for.
   *
   * This method only looks into the internal cache to determine if the User is
   * authorised to perform the SID specified. Callers should be aware that the
   * callee may perform additional authorisation checks if required.
   *
   * @param logFailures  Should authorisation failures be written to the
   * application log
   *
   * @return Whether the user has entitlement for the SID
   *
   * @throws AppException General Exception occured.
   * @throws InformationalException General Exception occured.
   */
  public static boolean authoriseSID(String sidName, String userName,
      boolean logFailures)
      throws AppRuntimeException, AppException, InformationalException {

    // Authorisation disabled means every SID is allowed.
    if (checkSecurityCacheStatus()) {

      // Authorisation is disabled.
      return true;

    } else {
      // The cache takes the user name first and the SID second.
      return stSecurityCache.authoriseSID(userName, sidName, logFailures);
    }
  }

  // ___________________________________________________________________________
  /**
   *
   * This function gets the Database username for the given user name.
   *
   * @param userName The userName of the user.
   *
   * @return The user's database name
   */
  public static String getDBUserName(String userName) {

    // During the static block the name is returned unchanged, so no lookup reaches a half-built
    // cache.
    if (stLoading) {
      return userName;
    }

    String result = null;

    // May rethrow the stored initialization failure, because isInternalUser calls
    // checkSecurityCacheStatus.
    boolean isInternal = isInternalUser(userName);
    if (!isInternal) {
      // check if an implementation is available
      ExternalAccessSecurity externalAccessSecurity =
          ExternalAccessSecurityFactory.newInstance();

      if (externalAccessSecurity != null) {
        try {
          result = externalAccessSecurity.getRegisteredUserName(userName);
        } catch (AppException e) {
          throw new AppRuntimeException(e);
        } catch (InformationalException e) {
          throw new AppRuntimeException(e);
        }
      }
      // An external user with no ExternalAccessSecurity implementation yields null.
      return result;
    } else {
      // This cache exists only when authorisation is disabled and names are case insensitive.
      if (stDBUserNameCache != null) {
        // return the DB user name using the DBUserNameCache
        return stDBUserNameCache.getDBUserName(userName);
      }
      if (stSecurityCache == null) {
        // user names are case sensitive, so the DB user name is the user name
        return userName;
      }
      // return DB user name using SecurityCache
      return stSecurityCache.getDBUserName(userName);
    }
  }

  // ___________________________________________________________________________
  /**
   * Determines whether the user is authorised for the Function ID.<br>
   *
   * @param fidName  The name of the Function ID
   * @param userName The userName of the user to authorise a FID name for.
   *
   * <br>
   * This method only looks into the internal cache to determine if the User is
   * authorised to perform the FID specified. Callers should be aware that the
   * callee may perform additional authorisation checks if required.
   *
   * @return Indicates if authorised
   *
   * @throws AppException General Exception occured. <br>
   * @throws InformationalException General Exception occured. <br>
   */
  public static boolean authoriseFID(String fidName, String userName)
      throws AppRuntimeException, AppException, InformationalException {

    // Authorisation disabled allows every FID before isFIDEnabled is consulted.
    if (checkSecurityCacheStatus()) {
      // Authorisation is disabled.
      return true;
    }

    // A function may be disabled (effectively turned off). If this is the
    // case then it can be executed by anyone. If it isn't then we want to
    // see if the user is entitled for the function.
    if (isFIDEnabled(fidName)) {

      // Only enabled FIDs need an entitlement. The cache takes the user name first.
      return stSecurityCache.authoriseFID(userName, fidName);

    } else {

      return true;
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns whether the Function ID is enabled in the Norvora Security Cache.
   * Returns false if authorisation is disabled.
   *
   * @param fidName  The name of the Function ID
   *
   * @return whether the Function ID is enabled.
   *
   * @throws AppRuntimeException Generic exception occured.
   */
  public static boolean isFIDEnabled(String fidName) throws AppRuntimeException {

    if (checkSecurityCacheStatus()) {

      // With authorisation disabled, FIDs report as not enabled.
      return false;
    } else {

      return stSecurityCache.isFIDEnabled(fidName);
    }
  }

  // ___________________________________________________________________________
  /**
   * This method returns the SID of the specified FID
   *
   * @param fidName  The name of the Function ID
   *
   * @return the SID, or an empty string if authorisation is disabled.
   *
   * @throws AppRuntimeException Generic exception occured.
   */
  public static String getSecurityIDForFunctionID(String fidName)
      throws AppRuntimeException {

    if (checkSecurityCacheStatus()) {

      // Callers get "" rather than null when authorisation is disabled.
      return "";
    } else {
      return stSecurityCache.getSecurityIDForFunctionID(fidName);
    }
  }

  // ___________________________________________________________________________
  /**
   *
   *  This method returns the List of SID names for that specific SID Type.
   *
   * @param sidType Type of the SID to be returned
   *
   * @return The list of the SIDs that belongs to a specific SID type.
   *
   * @throws AppRuntimeException Any errors that happen to the underlying system
   *  that causes an exception to be raised
   * @throws AppException
   * @throws DatabaseException
   * @throws InformationalException
   *
   */
  public static StringList getSecurityNamesByType(String sidType)
      throws AppException, AppRuntimeException, DatabaseException,
      InformationalException {

    // Works whether or not authorisation is enabled, since it reads through the loader rather than
    // the cache.
    if (stSecurityCacheLoader != null) {
      return stSecurityCacheLoader.readSIDsByType(sidType);
    }

    try {
      // Instantiated by class name and needs an accessible no-arg constructor. Any failure here is
      // wrapped below.
      stSecurityCacheLoader =
          (SecurityCacheLoader) Class.forName(kLoaderName).newInstance();
    } catch (Exception e) {
      throw new AppRuntimeException(e);
    }

    return stSecurityCacheLoader.readSIDsByType(sidType);
  }

  // ___________________________________________________________________________
  /**
   * Refresh the user's entitlement within the cache.<br>
   *
   * @param userName User name
   * @param roleName role name
   *
   * @throws AppRuntimeException Any exceptions are returned to the caller.
   */
  public static void refreshUserInCache(String userName, String roleName)
      throws AppRuntimeException {

    // With authorisation disabled, only the case-insensitive name cache is refreshed, if present,
    // and roleName is not used.
    if (checkSecurityCacheStatus()) {

      if (stDBUserNameCache != null) {

        stDBUserNameCache.refreshUserInCache(userName);
      }
    } else {
      stSecurityCache.refreshUserInCache(userName, roleName);
    }
  }

  // ___________________________________________________________________________
  /**
   * This method refreshes a particular aliasUserName in the SecurityCache
   *
   * @param aliasUserName  The name of the aliasUserName for the UserName that needs to be refreshed
   * @param userName The userName that the aliasUserName maps to that needs to be refreshed
   *
   * @throws AppRuntimeException Generic exception occured.
   */
  public static void refreshLoginIDInCache(String aliasUserName,
      String userName) throws AppRuntimeException {

    if (checkSecurityCacheStatus()) {

      // Nothing to refresh when authorisation is disabled.
      return;
    } else {

      stSecurityCache.refreshLoginIDInCache(aliasUserName, userName);
    }
  }

  // ___________________________________________________________________________
  /**
   * Force the cache to be refreshed.<br>
   *
   * @throws AppRuntimeException Any exceptions are returned to the caller.
   */
  public static void reloadCache() throws AppRuntimeException {

    // Do not load the cache if authorisation has been disabled.

    if (checkSecurityCacheStatus()) {

      return;
    }

    // Clear and disable the SQL query cache while the security cache is
    // being reloaded.
    SQLQueryCacheAdmin.clearSQLQueryCache();
    // The SQL query cache stays off until the new security cache is in place.
    SQLQueryCacheAdmin.disableSQLQueryCache();

    /*
     * Use a local variable to construct the new cache so that
     * the filter execution can just ignore the cache until it
     * has finished loading.
     */
    SecurityCache tempSecurityCache = new SecurityCache();

    // Replace the current cache
    synchronized (kLock) {
      // The new cache is swapped in under kLock. Clearing stInitException lets a system whose
      // first build failed recover here.
      stSecurityCache = tempSecurityCache;
      stInitException = null;
    }
    // Reached only if the new cache was built. If the SecurityCache constructor throws, the old
    // cache and stInitException remain and the SQL query cache stays disabled.
    SQLQueryCacheAdmin.enableSQLQueryCache();
  }

  // ___________________________________________________________________________
  /**
   * This method return the Usertype for the username requested.
   *
   * @param userName User name that belongs to a User.
   *
   * @return the userType, otherwise null.
   *
   * @throws AppRuntimeException Any errors from the system.
   * @throws AppException Any errors from the system.
   * @throws InformationalException Any errors from the system.
   *
   * @see ExternalAccessSecurity#getUserType(String)
   */
  public static String getUserType(String userName)
      throws AppException, AppRuntimeException, InformationalException {

    boolean isInternal = isInternalUser(userName);

    String userType = null;
    if (isInternal) {
      // The same literal that NorvoraAuthenticatorFactory treats as internal.
      userType = "INTERNAL";
    } else {
      ExternalAccessSecurity externalAccessSecurity =
          ExternalAccessSecurityFactory.newInstance();
      if (externalAccessSecurity != null) {
        userType = externalAccessSecurity.getUserType(userName);
      }
    }
    // Null for an external user when no ExternalAccessSecurity implementation is available.
    return userType;
  }

  // ___________________________________________________________________________
  /**
   *  This method verifies if the userName belongs to the UserName table
   *
   * @param userName  User name that is used to log into the system.
   *
   * @return whether the username is registered in the UserName table.
   *
   * @throws AppRuntimeException Any errors that happen to the underlying system
   *  that causes an exception to be raised
   */
  private static boolean isUserOnTable(String userName)
      throws AppRuntimeException {

    try {
      // Builds a new loader on every call instead of reusing stSecurityCacheLoader.
      SecurityCacheLoader loader =
          (SecurityCacheLoader) Class.forName(kLoaderName).newInstance();

      return loader.isUserOnTable(userName);

    } catch (AppException e) {
      // Every failure is reported as RUN_ID_SECURITY_CACHE_OPEN_FAILURE with the original as
      // cause.
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (AppRuntimeException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (InformationalException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (ClassNotFoundException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (InstantiationException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (IllegalAccessException e) {
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    }
  }

  // ___________________________________________________________________________
  /**
   *  This method verifies if the userName belongs to the Internal Users
   *
   * @param userName  User name that is used to log into the system.
   *
   * @return whether the username is internal.
   *
   */
  private static boolean isInternalUser(String userName) {

    boolean externalUserInd = false;
    UserScope userScope = UserScopeFactory.newInstance();
    boolean isInternal = false;

    // With authorisation disabled there is no SecurityCache. The user is checked through UserScope
    // and then through the name cache or the user table.
    if (checkSecurityCacheStatus()) {
      if (userScope != null) {
        try {
          // check if the user is external
          externalUserInd = userScope.isUserExternal(userName);

          if (externalUserInd) {
            /*
             * The user is explicitly external.
             */
            isInternal = false;
          }
        } catch (AppException e) {
          throw new AppRuntimeException(e);
        } catch (InformationalException e) {
          throw new AppRuntimeException(e);
        }
      }

      // Reached when UserScope is missing or says the user is not external.
      if (!externalUserInd) {
        if (stDBUserNameCache != null) {
          isInternal = stDBUserNameCache.isUserInCache(userName);
        } else {
          isInternal = isUserOnTable(userName);
        }
      }
    } else {
      // With authorisation enabled, internal means present in the security cache.
      isInternal = stSecurityCache.isUserInCache(userName);
    }
    return isInternal;
  }

  // ___________________________________________________________________________
  /**
   * This method is used to determine if the user is excluded from the
   * breakin threshold limit checking.
   *
   * @param userName String - username to be checked.
   *
   * @return User to be or not to be excluded from the breakin threshold.
   */
  public static boolean isUserExcludedFromBreakinThreshold(String userName) {

    boolean filterUser = false;

    // Authorisation disabled means no user is excluded.
    if (checkSecurityCacheStatus()) {
      // If the cache access has been removed then the user is
      // not excluded.
      return filterUser;
    } else {

      return stSecurityCache.isUserExcludedFromBreakinThreshold(userName);
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the associated username for the login ID passed<br>
   *
   * @param loginID stored alternate username
   *
   * @return the username associated with the alternate username,
   *         otherwise the login ID
   * @throws AppRuntimeException An error occurs if username could not be found.
   */
  public static String getUserNameForLoginID(String loginID)
      throws AppRuntimeException {

    // No lookup while the cache is loading or if there is no cache.
    if ((stLoading) || (stSecurityCache == null)) {

      // The cache is null when authorisation is disabled or its first build failed, so the login
      // ID is returned unchanged in both cases.
      return loginID;
    }

    String userName = null;

    boolean isUserExplicitlyExternal = false;

    try {
      if (checkSecurityCacheStatus()) {
        UserScope userScope = UserScopeFactory.newInstance();
        if (userScope != null) {
          isUserExplicitlyExternal = userScope.isUserExternal(loginID);
        }
      } else {
        userName = stSecurityCache.getUserNameForLoginID(loginID);
      }

      // If user is NULL then the loginID can be an external user name
      // OR
      // If user is external then ensure the mapping returns an user name else
      // raise an AppRuntimeException
      if ((isUserExplicitlyExternal) || (userName == null)) {
        // The cache has no entry for this login ID, so it is treated as a possible external name.
        String externalUser = null;

        // check if an implementation is available
        ExternalAccessSecurity externalAccessSecurity =
            ExternalAccessSecurityFactory.newInstance();

        if (externalAccessSecurity != null) {
          externalUser =
              externalAccessSecurity.getRegisteredUserName(loginID);

          // Throw an AppRuntimeException if the login ID does not map
          // to a user name
          if (externalUser == null) {

            // An implementation exists but has no mapping for this login ID.
            AppException loginIDException = new AppException(
                INFRASTRUCTURE.INFO_LOGIN_ID_DOES_NOT_MAP_TO_USERNAME);

            loginIDException.arg(loginID);

            throw new AppRuntimeException(loginIDException);
          }
          return externalUser;
        }
      }
    } catch (AppException e) {
      throw new AppRuntimeException(e);
    } catch (InformationalException e) {
      throw new AppRuntimeException(e);
    }
    // Without an ExternalAccessSecurity implementation, an unmapped login ID is returned as given.
    if (userName == null) {
      return loginID;
    } else {
      return userName;
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the alternate login_id for the username passed<br>
   *
   * @param userName Username for which the alternate login id is required
   *
   * @return The alternate login id (if there is an alt login_id for a given
   *         username), otherwise returns the username; null if there is no
   *         cache or it is loading
   * @throws AppRuntimeException An error occurs if username could not be found.
   */
  public static String getAlternateLoginIDForUserName(String userName)
      throws AppRuntimeException {

    // There is no point doing alternate login's if there is no cache
    // or if we are loading it. If Security is switched off then the
    // cache will never be loaded and this call will return null.
    if ((stLoading) || (stSecurityCache == null)) {
      // Returns null here, unlike below, where the user name is returned when no alias exists.
      return null;
    } else {
      String alternateLoginID = null;
      try {
        alternateLoginID = stSecurityCache
            .getAlternateLoginIDForUserName(userName);
      } catch (AppRuntimeException e) {
        throw new AppRuntimeException(e);
      }

      if (alternateLoginID == null) {
        // With no alternate login ID, the user name itself is the login.
        return userName;
      } else {
        return alternateLoginID;
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the context of the given userName from the security cache.
   * 
   * @param userName for which the user context is required
   *
   * @return The user context, or null if there is no cache or it is loading.
   */
  public static String getUserContext(String userName) {

    // Null during the static block or when there is no cache.
    if ((!stLoading) && (stSecurityCache != null)) {

      return stSecurityCache.getUserContext(userName);
    } else {

      return null;
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns the application context of the given applID from the security
   * cache.
   *
   * @param applID 
   *               String representing the primary key for the application
   *               being searched. 
   *               
   * @return String representing the context set for the specified application
   *         ID, or null if there is no cache or it is loading. 
   */
  public static String getApplicationContext(String applID) {

    if ((!stLoading) && (stSecurityCache != null)) {

      return stSecurityCache.getApplicationContext(applID);
    } else {

      return null;
    }
  }

  // ___________________________________________________________________________
  /**
   * A method used to add a particular user context to the user cache.
   * Nothing is added if the user is not in the cache.
   *
   * @param userName
   *            Username of the Norvora user to be locked to specified context
   * @param context
   *            The context to lock the user to
   */
  public static void addUserContext(String userName, String context) {

    // Contexts for users not in the cache are dropped without notice.
    if ((!stLoading) && (stSecurityCache != null)
        && stSecurityCache.isUserInCache(userName)) {

      stSecurityCache.addUserContext(userName, context);

    } else {

      return;
    }
  }

  // ___________________________________________________________________________
  /**
   * Maps the application ID to a particular context in the security cache.
   *
   * @param applID
   *            ID of the application for which an application context will be
   *            added.
   * @param context
   *            The application context to set.
   */
  public static void addApplcationContext(String applID, String context) {

    // Unlike addUserContext, the application ID is not checked against the cache.
    if ((!stLoading) && (stSecurityCache != null)) {

      stSecurityCache.addApplicationContext(applID, context);
    } else {

      return;
    }
  }

  // ___________________________________________________________________________
  /**
   * Returns whether a user is a default system user on the basis of its userName or not.<br>
   *
   * @param userName The userName of the user to be tested.
   *
   * <br>
   * This method only looks into the internal cache to determine if the User is
   * considered as default system user.
   *
   * @return Indicates if user is considered as default system user
   *
   */
  public static boolean isUserDefaultSystemUser(String userName) {

    // Authorisation disabled means no user is treated as the default system user.
    if (checkSecurityCacheStatus()) {
      // If the cache access has been removed then we can assume
      // that we are not in the context of the system user
      return false;
    }

    if (stSecurityCache != null) {
      return stSecurityCache.isUserDefaultSystemUser(userName);
    }

    return false;
  }
}
