package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.internal.AuthorisationLogInterface;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.type.StringList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class loads into memory data used to perform access control. This data
 * includes user names, roles, security groups, security identifiers and
 * function identifiers. The loading is performed when the cache is created.
 */

public class SecurityCache {

  /**
   * name of the interface class to use to log authorisation failures
   */
  private static final String kAuthorisationLogEntityWrapper = "norvora.util.internal.misc.impl.AuthorisationLogEntityWrapper"; //$NON-NLS-1$

  /**
   * The list of configured default system users.
   */
  private Set<String> defaultSystemUsers;

  /**
   * The list of default system users converted to Upper Case.
   */
  private Set<String> defaultSystemUsersUpper;

  /** Maps usernames to roles */
  private Map<String, String> usernameToRole;

  /**
   * Maps application IDs to context IDs.
   */
  private Map<String, String> applicationContextMap;

  /**
   * Maps user names to context IDs.
   */
  private Map<String, String> userContextMap;

  /**
   * <pre>
   * Synchronization switch used to allow multiple threads to read
   * from the usernameToRole cache (whilst allowing just one thread to write
   * in the cache)
   * </pre>
   */
  private ReentrantReadWriteLock rwlUsernameToRole;

  // Maps usernames to their relational dbUserName
  private Map<String, String> usernameToDBUserName;

  /**
   * Guards usernameToDBUserName. The Hashtable already synchronises single calls, and this lock
   * groups reads and writes into larger steps.
   */
  private ReentrantReadWriteLock rwlUsernameToDBUserName;

  // Maps role names to security groups
  private Map<String, Set<String>> roleToGroups;

  /**
   * Guards roleToGroups during the lazy role loads in getSidList.
   */
  private ReentrantReadWriteLock rwlRoleToGroups;

  // Maps security groups to SIDs
  private Map<String, Set<String>> groupToSIDs;

  /**
   * Guards groupToSIDs, which is written during role loads and read while listing a cached role's
   * SIDs.
   */
  private ReentrantReadWriteLock rwlGroupToSIDs;

  /**
   * The collection of all function SIDs
   */
  private Set<String> functionSids;

  /**
   * maps login IDs to user names
   */
  private Map<String, String> loginIDToUsername;

  /**
   * maps user names to alternate login IDs
   */
  private Map<String, String> userNameToAlternateLoginID;

  /**
   * Taken together with rwlUserNameToAlternateLoginID when login IDs are refreshed, always
   * acquired first.
   */
  private ReentrantReadWriteLock rwlLoginIDToUsername;

  private ReentrantReadWriteLock rwlUserNameToAlternateLoginID;

  /** Maps FID names to their details (security id and enabled status) */
  private Map<String, FIDDetails> fidToFIDDetails;

  /**
   * Collection of all users excluded from the breakin threshold functionality.
   */
  private Set<String> breakinThresholdExcludedUsers;

  /**
   * Initialize the SecurityCache object loading the various maps
   */
  public SecurityCache() throws AppRuntimeException {

    try {
      // maps user names to roles
      usernameToRole = new Hashtable<String, String>();

      rwlUsernameToRole = new ReentrantReadWriteLock();

      // a new usernameToDBUserName
      usernameToDBUserName = new Hashtable<String, String>();

      rwlUsernameToDBUserName = new ReentrantReadWriteLock();

      roleToGroups = new Hashtable<String, Set<String>>();

      rwlRoleToGroups = new ReentrantReadWriteLock();

      groupToSIDs = new Hashtable<String, Set<String>>();

      rwlGroupToSIDs = new ReentrantReadWriteLock();

      rwlLoginIDToUsername = new ReentrantReadWriteLock();

      rwlUserNameToAlternateLoginID = new ReentrantReadWriteLock();

      // maps login IDs to user names
      loginIDToUsername = new Hashtable<String, String>();

      userNameToAlternateLoginID = new Hashtable<String, String>();

      applicationContextMap = new Hashtable<String, String>();

      userContextMap = new Hashtable<String, String>();

      defaultSystemUsers = new HashSet<String>();

      defaultSystemUsersUpper = new HashSet<String>();

      // The populate methods add to the sets created just above, so the sets must be created
      // before these calls.
      populateDefaultSystemUsers();

      breakinThresholdExcludedUsers = new HashSet<String>();

      populateBreakinThresholdExcludedUSers();

      // the loader implementation is loaded by name
      SecurityCacheLoader loader = (SecurityCacheLoader) Class.forName(
          "norvora.util.internal.security.impl.SecurityCacheLoaderImpl") //$NON-NLS-1$
          .newInstance();
      // The FID count sizes both fidToFIDDetails and functionSids. functionSids is what getSidList
      // checks FUNCTION SIDs against.
      List<FIDSIDDetails> fidList = loader.joinFidSidFunctionIdentifier();
      int size = fidList.size();

      // size the collections to the number of table entries
      fidToFIDDetails = new HashMap<String, FIDDetails>(size);

      functionSids = new HashSet<String>(size);

      // Fill the fidToFIDDetails hashtable with the various security
      // identifier references corresponding to the function identifiers
      FIDSIDDetails details;
      FIDDetails fidDetails;

      for (int i = 0; i < size; i++) {

        details = fidList.get(i);
        fidDetails = new FIDDetails(details.getSidName(),
            details.getFidEnabled()); // cached object

        // A FID name listed twice keeps the later row's SID and enabled flag.
        fidToFIDDetails.put(details.getFidName(), fidDetails);

        // add the SID name to the set
        functionSids.add(details.getSidName());
      }

      // Read in the Mapping User/Role table and add to the hashtable
      List<UserRoleDetails> userList = loader.readAllUsers();

      size = userList.size();

      // Load the cache with all available valid users
      String roleName;
      UserRoleDetails userRoleDetails;

      for (int i = 0; i < size; i++) {

        userRoleDetails = userList.get(i);
        roleName = userRoleDetails.getRoleName();

        // The case setting is read per row. Keys built here follow the setting at load time, and
        // later lookups fold case by the setting at their own time.
        if (caseSensitive()) {
          usernameToRole.put(userRoleDetails.getUserName(), roleName);

          usernameToDBUserName.put(userRoleDetails.getUserName(),
              userRoleDetails.getUserName());

        } else {
          // This tests for duplicates contained within the DB that differ
          // only by case.
          if (usernameToRole
              .containsKey(userRoleDetails.getUserName().toUpperCase())) {
            throw new AppException(
                INFRASTRUCTURE.DUPLICATE_CASE_INSENSITIVE_USER);
          }

          usernameToRole.put(userRoleDetails.getUserName().toUpperCase(),
              roleName);

          // The key is upper-cased but the value keeps the stored spelling, e.g. "JSMITH" ->
          // "jSmith", so callers can recover the name as held in the database.
          usernameToDBUserName.put(userRoleDetails.getUserName().toUpperCase(),
              userRoleDetails.getUserName());

        }

      }

      // get group view
      // this only includes ROLES that do not have users attached to them
      List<UserRoleDetails> nonUserList = loader.readAllNonUserRoles();

      size = nonUserList.size();

      for (int i = 0; i < size; i++) {

        userRoleDetails = nonUserList.get(i);

        roleName = userRoleDetails.getRoleName();

        // Each role without users starts with an empty group set. getSidList treats an empty set
        // as not yet loaded, so the role's groups and SIDs are read lazily on the first
        // authorisation that needs them.
        roleToGroups.put(roleName, new HashSet<String>());
      }

      // Read all usernames/loginIDs if alternate logins are enabled
      if (Configuration
          .getBooleanProperty("norvora.security.altlogin.enabled")) { //$NON-NLS-1$

        List<ExtendedUserInfoDetails> loginIDs = loader.readLoginIDsToUsers();

        size = loginIDs.size();

        for (int i = 0; i < size; i++) {

          ExtendedUserInfoDetails id = loginIDs.get(i);
          String loginID = id.getLoginID();
          String userName = id.getUserName();

          String upperLoginID = id.getUpperLoginID();

          if (caseSensitive()) {
            loginIDToUsername.put(loginID, userName);

            userNameToAlternateLoginID.put(userName, loginID);
          } else {
            // The upper-cased login ID comes from the loader rather than being computed here.
            loginIDToUsername.put(upperLoginID, userName);

            userNameToAlternateLoginID.put(userName.toUpperCase(), loginID);
          }

        }

      }

    } catch (AppException e) {
      // Every failure path runs the configured failure callback first and then wraps the cause in
      // RUN_ID_SECURITY_CACHE_OPEN_FAILURE. If the callback itself fails, its AppRuntimeException
      // is thrown instead.
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (AppRuntimeException e) {
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (InformationalException e) {
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (ClassNotFoundException e) {
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (InstantiationException e) {
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    } catch (IllegalAccessException e) {
      securityCacheLoadFailed(e);

      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
    }

  }

  /**
   * Indicates if user names are treated as case sensitive. Defaults to true
   * when the property is not set.
   * 
   * @return true if case sensitive; false otherwise
   */
  private boolean caseSensitive() {

    // Read from configuration on every call rather than cached. All stored keys assume the value
    // seen when they were written, so changing it at run time leaves old keys in the other form.
    return Configuration
        .getBooleanProperty("norvora.security.casesensitive", true);
  }

  /**
   * Checks whether the user's role grants the given SID.
   * 
   * @return true iff the user has the SID
   */
  private boolean internalAuthoriseSID(String userName, String sidName)
    throws AppException, InformationalException {

    if (userName == null || sidName == null) {
      return false;

    } else {
      // try and get the user's role and add the SIDs associated with this user
      // but if this fails, the user's role may have changed and therefore it may
      // need to be freshly cached--> make call to load the particular user
      Set<String> sidList = getSidList(userName);

      // Get role associated with this user
      if (sidList == null) {
        // this should never happen!
        return false;
      } else {
        return sidList.contains(sidName);
      }
    }
  }

  /**
   * @return true iff the user's role has the authority to invoke the function
   *         with the given SID.
   * @param logFailures
   *          if true, and <code>false</code> is being returned, then the
   *          failure is logged to the Authorisation Failure Log Table. If
   *          false, no failure is logged
   */
  public boolean authoriseSID(String userName, String sidName,
      boolean logFailures) throws AppException, InformationalException {

    // authorisation call passes in user name as is but the DB name is stored
    // in uppercase for case insensitive databases and so must be converted
    // before attempting authorisation
    String userNameToAuthorise = userName;

    // userName must not be null when names are case-insensitive, since it is upper-cased before
    // internalAuthoriseSID sees it.
    if (!caseSensitive()) {

      userNameToAuthorise = userName.toUpperCase();
    }

    if (internalAuthoriseSID(userNameToAuthorise, sidName)) {
      return true;
    }

    // Failures are only logged on request. authoriseFID always logs.
    if (logFailures) {
      logFailedCall(userNameToAuthorise, sidName);
    }
    return false;
  }

  /**
   * @return true iff the user's role has the authority to have the specified
   *         Function ID (FID)
   * @param userName
   * @param fidName
   * @throws AppException
   * @throws InformationalException
   */
  private boolean internalAuthoriseFID(String userName, String fidName)
    throws AppException, InformationalException {

    if (userName == null || fidName == null) {
      return false;

    } else {
      // try and get the user's role and add the SIDs associated with this user
      // but if this fails, the user's role may have changed and therefore it may
      // need to be freshly cached--> make call to load the particular user
      Set<String> sidList = getSidList(userName);

      // Get security id (SID) associated with this FID
      FIDDetails fidDetails = fidToFIDDetails.get(fidName);

      // An unknown FID is denied here, whereas isFIDEnabled treats an unknown FID as enabled.
      if (fidDetails == null) {
        return false;
      } else {
        if (sidList == null) {
          // this should never happen!
          return false;
        } else {
          return sidList.contains(fidDetails.getSidName());
        }

      }

    }

  }

  /**
   * 
   * get the list of all Security Identifiers for a given user from the security
   * cache. The list will be populated depending on whether the user is an
   * internal user or an external user. The steps to populate the list differ
   * for both types of user.
   * 
   * @param userName
   * @return a set of all Security Identifiers that a specified user has
   *         permissions for.
   * @throws AppException
   * @throws InformationalException
   */
  private Set<String> getSidList(String userName) throws AppException,
    InformationalException {

    // Null for users not in usernameToRole. For external users it is replaced below.
    String roleName = usernameToRole.get(userName);

    Set<String> sidList = new HashSet<String>();

    // If is is not an existing internal user, look the user up as an
    // external user
    if (!isUserInCache(userName)) {
      String externalUsrRole = getExternalUserRole(userName);

      if (externalUsrRole == null) {
        // The user is neither an interal or external user. Return an empty
        // sidList
        return sidList;
      } else {
        // The user is an external user. Continue to process user's Security
        // Identifier list
        roleName = externalUsrRole;
      }
    }

    rwlRoleToGroups.readLock().lock();

    Set<String> groups = roleToGroups.get(roleName);

    // The read lock is released before the empty check. Two threads can therefore both load the
    // same role, and the later put replaces the earlier one with the same content.
    rwlRoleToGroups.readLock().unlock();

    // An empty group set counts as not cached, the same as a missing entry. Roles seeded with
    // empty sets in the constructor, and any role whose groups come back empty, are read from the
    // loader on each call that reaches this point.
    if (groups == null || (groups.isEmpty() == true)) {
      // Role has no cached groups

      /*
       * reload the particular Role to Group/SID pair entry from the database
       * into the cache
       */
      groups = new HashSet<String>();

      // the loader implementation is loaded by name
      SecurityCacheLoader loader;

      try {
        // A new loader instance is created for each reload.
        loader = (SecurityCacheLoader) Class
            .forName(
                "norvora.util.internal.security.impl.SecurityCacheLoaderImpl") //$NON-NLS-1$
            .newInstance();

      } catch (InstantiationException e) {
        securityCacheLoadFailed(e);

        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
      } catch (IllegalAccessException e) {
        securityCacheLoadFailed(e);

        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
      } catch (ClassNotFoundException e) {
        securityCacheLoadFailed(e);

        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_OPEN_FAILURE, e);
      }

      StringList groupList = loader.readRoleGroups(roleName);

      int groupSize = groupList.size();

      Set<String> groupsForRole = new HashSet<String>(groupSize);

      for (int i = 0; i < groupSize; i++) {

        String groupName = groupList.get(i);

        groupsForRole.add(groupName);

        List<SecurityGroupAndSIDDetails> list = loader
            .joinGroupSid(groupName);

        int sidSize = list.size();

        Set<String> sidsForGroup = new HashSet<String>(sidSize);

        for (int j = 0; j < sidSize; j++) {

          SecurityGroupAndSIDDetails details = list.get(j);

          // can happen to have more than one to handle
          sidsForGroup.add(details.getSidName());

          sidList.add(details.getSidName());

          // A FUNCTION SID that is missing from functionSids ends the whole lookup with an
          // unchecked exception. groupToSIDs entries already written for earlier groups stay, but
          // roleToGroups is not updated, so the next call loads the role again.
          if (details.getSidType().equals("FUNCTION")
              && !(functionSids.contains(details.getSidName()))) {

            AppException ex = new AppException(
                INFRASTRUCTURE.RUN_ID_NO_FIDSID_ON_TABLE);

            ex.arg(details.getSidName());

            throw new AppRuntimeException(ex);
          }
        }

        // add the group's SIDs to the groupToSIDs hashtable
        // based on group name

        rwlGroupToSIDs.writeLock().lock();

        // groupToSIDs is only filled here. The cached branch below reads an entry for every group
        // of a role, so each group's SIDs are stored before the role itself is put in
        // roleToGroups.
        groupToSIDs.put(groupName, sidsForGroup);

        rwlGroupToSIDs.writeLock().unlock();

      }

      // Now add the role's GROUPS to the roleToGroups hashtable
      // based on the role name
      rwlRoleToGroups.writeLock().lock();

      // Written after all of the role's groups have groupToSIDs entries, so a cached role never
      // names a group that was left without SIDs by this load.
      roleToGroups.put(roleName, groupsForRole);

      // unlock the roleToGroups write lock
      rwlRoleToGroups.writeLock().unlock();

    } else {
      // Add the current role's sublevel SIDs to the list
      Iterator<String> iGroups = groups.iterator();

      while (iGroups.hasNext()) {

        String groupName = iGroups.next();

        rwlGroupToSIDs.readLock().lock();
        Set<String> sids = groupToSIDs.get(groupName);

        rwlGroupToSIDs.readLock().unlock();

        // Relies on every group of a cached role having a groupToSIDs entry, which the load branch
        // guarantees by writing groups before the role.
        Iterator<String> iSIDs = sids.iterator();

        while (iSIDs.hasNext()) {

          sidList.add(iSIDs.next());
        }
      }
    }

    return sidList;
  }

  /**
   * Checks whether the user has the authority to invoke the function identified
   * by its Fid Name argument.
   * <p>
   * Any failures will be logged in the Authorisation Failure Log Table
   * 
   * @return true iff the user is authorised
   */
  public boolean authoriseFID(String userName, String fidName)
    throws AppException, InformationalException {

    // authorisation call passes in user name as is but the DB name is stored
    // in uppercase for case insensitive databases and so must be converted
    // before attempting authorisation
    String userNameToAuthorise = userName;

    if (!caseSensitive()) {
      userNameToAuthorise = userName.toUpperCase();
    }

    if (internalAuthoriseFID(userNameToAuthorise, fidName)) {
      return true;
    }

    // Every denial is logged, with no option to skip it as authoriseSID has.
    logFailedCall(userNameToAuthorise, fidName);

    return false;
  }

  /**
   * @return true iff the function is enabled
   * @param fidName
   *          the function ID name
   */
  public boolean isFIDEnabled(String fidName) {

    FIDDetails fidDetails = fidToFIDDetails.get(fidName);

    // A FID that is not in the cache is treated as enabled
    if (fidDetails == null) {
      // Unknown FIDs count as enabled, so only FIDs loaded with a disabled flag are reported as
      // disabled.
      return true;
    } else {
      return fidDetails.getFidEnabled();
    }
  }

  /**
   * This method adds the contextID to the cache for the corresponding user
   * 
   * @param userName
   *          the name of the user
   * @param context
   *          the context ID
   */
  public void addUserContext(String userName, String context) {

    if (caseSensitive()) {

      // Keys follow the same case rule as usernameToRole, so lookups must fold case the same way.
      userContextMap.put(userName, context);
    } else {
      userContextMap.put(userName.toUpperCase(), context);
    }
  }

  /**
   * Extracts the context ID from the cache for the given userName
   * 
   * @param userName
   *          the name of the user
   * @return the context ID of the appData object of the remote method
   *         invocation (within the correct context for a specific user)
   */
  public String getUserContext(String userName) {

    if (caseSensitive()) {
      return userContextMap.get(userName);
    } else {
      return userContextMap.get(userName.toUpperCase());
    }
  }

  /**
   * This method adds the contextID to the cache for the corresponding
   * applicationID
   * 
   * @param applID
   * @param context
   */
  public void addApplicationContext(String applID, String context) {

    // Application IDs are stored exactly as given, with no case folding.
    applicationContextMap.put(applID, context);

  }

  /**
   * Extracts the context ID from the cache for the given applicationID
   * 
   * @param applID
   * @return the context ID of the appData object of the remote method
   *         invocation (within the correct context for a specific application)
   */
  public String getApplicationContext(String applID) {

    return applicationContextMap.get(applID);

  }

  /**
   * Returns the Security identifier in the database corresponding to the
   * Function ID name passed into the method
   * 
   * @param fidName
   *          function ID name associated with a particular security identifier
   * @return the SID corresponding to the FID Name. Return an empty string if
   *         the FID is not found in the cache
   */
  public String getSecurityIDForFunctionID(String fidName) {

    // Return the SID associated with the FID name passed-in
    FIDDetails fidDetails = fidToFIDDetails.get(fidName);

    if (fidDetails == null) {
      // Callers get an empty string, never null, for an unknown FID.
      return "";
    } else {
      return fidDetails.getSidName();
    }
  }

  /**
   * Adds the user and role to the caches, replacing any cached role for the
   * user
   */
  public synchronized void refreshUserInCache(String userName, String roleName)
    throws AppRuntimeException {

    // Use the user name as it is to refresh cache
    String userNameToAuthorise = userName;

    if (!caseSensitive()) {
      userNameToAuthorise = userName.toUpperCase();
    }

    // The structure keeps track of the username to the roles map
    // and the username to dbusername map as two seperate entities.
    boolean containsKey;

    try {
      rwlUsernameToDBUserName.readLock().lock();

      // Check and put use separate lock sections. The method is synchronized, so other refreshes
      // cannot run between them.
      containsKey = usernameToDBUserName.containsKey(userNameToAuthorise);

    } catch (Exception e) {
      throw new AppRuntimeException(e);
    } finally {
      rwlUsernameToDBUserName.readLock().unlock();
    }

    // An existing entry keeps its stored DB spelling. Only a user new to the cache gets userName
    // recorded as the DB name.
    if (!containsKey) {

      try {
        rwlUsernameToDBUserName.writeLock().lock();

        usernameToDBUserName.put(userNameToAuthorise, userName);

      } finally {
        rwlUsernameToDBUserName.writeLock().unlock();
      }
    }

    // The role is always replaced under the lock
    try {
      rwlUsernameToRole.writeLock().lock();

      // The role is always replaced. The new role's groups are read lazily by getSidList if they
      // are not already cached.
      usernameToRole.put(userNameToAuthorise, roleName);

    } finally {
      rwlUsernameToRole.writeLock().unlock();
    }

  } // end refreshUserInCache

  /**
   * Updates the login ID maps so that the given login ID maps to the given
   * user name, removing any previous mapping for either of them.
   */
  public synchronized void refreshLoginIDInCache(String loginID,
      String userName) throws AppRuntimeException {

    String loginIDToAuthorize;

    // If running against a case insensitive dB, we match login IDs
    // ignoring case
    if (caseSensitive()) {
      loginIDToAuthorize = loginID;
    } else {
      loginIDToAuthorize = loginID.toUpperCase();
    }

    if (loginIDToAuthorize != null) {

      try {
        // Both write locks are held together, login map first. Any other code taking both should
        // use the same order to avoid deadlock.
        rwlLoginIDToUsername.writeLock().lock();
        rwlUserNameToAlternateLoginID.writeLock().lock();

        // Only the first entry mapping to userName is removed. A user is expected to hold at most
        // one login ID here.
        if (loginIDToUsername.containsValue(userName)) {

          // Iterate through map and remove the user's name from the map
          String value;

          Set<Map.Entry<String, String>> setOfLoginIDsAndUsernames = loginIDToUsername
              .entrySet();

          Iterator<Map.Entry<String, String>> iterator = setOfLoginIDsAndUsernames
              .iterator();

          while (iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();
            value = entry.getValue();

            if (value.equals(userName)) {

              iterator.remove();

              break;

            }

          }

        }

        // Only the first user holding this login ID loses it, mirroring the loop above.
        if (userNameToAlternateLoginID.containsValue(loginIDToAuthorize)) {

          // Iterate through map and remove the loginID from the map
          String value;

          Set<Map.Entry<String, String>> setOfUsernamesAndLoginIDs = userNameToAlternateLoginID
              .entrySet();

          Iterator<Map.Entry<String, String>> iterator = setOfUsernamesAndLoginIDs
              .iterator();

          while (iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();
            value = entry.getValue();

            if (value.equals(loginIDToAuthorize)) {

              iterator.remove();

              break;

            }

          }

        }

        if (userName != null) {

          loginIDToUsername.put(loginIDToAuthorize, userName);

          userNameToAlternateLoginID.put(
              caseSensitive() ? userName : userName.toUpperCase(),
              loginIDToAuthorize);

        }

      } catch (Exception e) {
        throw new AppRuntimeException(e);
      } finally {
        // Both locks are released in finally, so a failure during the update still frees them.
        rwlLoginIDToUsername.writeLock().unlock();
        rwlUserNameToAlternateLoginID.writeLock().unlock();

      }

    }

  } // end refreshLoginIDInCache

  /*
   * Logs a failed authorisation through the authorisation log wrapper. If the
   * failure cannot be logged, an error is written to the trace log instead.
   */
  private void logFailedCall(String userName, String identifier) {

    try {

      // The log wrapper is loaded by name on every failure. The checked failures caught below go
      // to the trace log and are not thrown to the caller.
      Class<? extends AuthorisationLogInterface> c = Class
          .forName(kAuthorisationLogEntityWrapper)
          .asSubclass(AuthorisationLogInterface.class);

      AuthorisationLogInterface authorisationLogInterface = c.newInstance();

      authorisationLogInterface.logFailure(userName, identifier);

    } catch (AppException e) {

      AppException loggable = new AppException(
          INFRASTRUCTURE.LOG_ID_CANNOT_ACCESS_TABLE, e);

      loggable.arg(userName);

      loggable.arg(identifier);

      Trace.kTopLevelLogger.error(loggable);

    } catch (InformationalException e) {

      AppException loggable = new AppException(
          INFRASTRUCTURE.LOG_ID_CANNOT_ACCESS_TABLE, e);

      loggable.arg(userName);

      loggable.arg(identifier);

      Trace.kTopLevelLogger.error(loggable);

    } catch (ClassNotFoundException e) {

      AppException loggable = new AppException(
          INFRASTRUCTURE.LOG_ID_CANNOT_ACCESS_TABLE, e);

      loggable.arg(userName);

      loggable.arg(identifier);

      Trace.kTopLevelLogger.error(loggable);

    } catch (InstantiationException e) {

      AppException loggable = new AppException(
          INFRASTRUCTURE.LOG_ID_CANNOT_ACCESS_TABLE, e);

      loggable.arg(userName);

      loggable.arg(identifier);

      Trace.kTopLevelLogger.error(loggable);

    } catch (IllegalAccessException e) {

      AppException loggable = new AppException(
          INFRASTRUCTURE.LOG_ID_CANNOT_ACCESS_TABLE, e);

      loggable.arg(userName);

      loggable.arg(identifier);

      Trace.kTopLevelLogger.error(loggable);

    }

  }

  /**
   * 
   * get the required required security infomration from the Extenal Access
   * Security interface for the external user.
   * 
   * @param userName
   * @return external user's role.
   * @throws AppException
   * @throws AppRuntimeException
   * @throws InformationalException
   */
  private String getExternalUserRole(String userName) throws AppException,
    AppRuntimeException, InformationalException {

    String externalUsrRole = null;

    ExternalAccessSecurity externalAccessSecurity = ExternalAccessSecurityFactory
        .newInstance();

    if (externalAccessSecurity != null) {

      externalUsrRole = externalAccessSecurity.getSecurityRole(userName);

    }

    return externalUsrRole;
  }

  /**
   * 
   * Check whether a userName exists in the cache. The check is done differently
   * for the two types of user (internal and exterinal).
   * 
   * 
   * @param userName
   * @return true if the user is an internal user held in the cache; false for
   *         external or unknown users
   */
  public boolean isUserInCache(String userName) {

    boolean userInCache = false;
    boolean externalUserInd = false;

    // A null name is reported as not cached before any case folding happens.
    if (userName == null) {
      return false;
    }

    UserScope userScope = UserScopeFactory.newInstance();

    if (userScope != null) {
      try {
        // The external check runs first. Any exception from UserScope is rethrown unchecked.
        externalUserInd = userScope.isUserExternal(userName);
      } catch (Exception e) {
        throw new AppRuntimeException(e);
      }
    }

    // For external user, ignore the check against the usernameToDBUserName
    // cache
    if (externalUserInd) {
      return userInCache;
    }

    try {
      rwlUsernameToDBUserName.readLock().lock();

      // Check whether the user name exist in the usernameToDBUserName cache
      if (caseSensitive()) {
        userInCache = usernameToDBUserName.containsKey(userName);
      } else {
        userInCache = usernameToDBUserName.containsKey(userName.toUpperCase());
      }
    }

    finally {
      rwlUsernameToDBUserName.readLock().unlock();
    }

    return userInCache;
  }

  /**
   * get the DB version (ie the actual version in the database) of the given
   * username
   */
  public String getDBUserName(String userName) {

    String dbUserName = null;

    // The structure keeps track of the username to the roles map
    // and the username to dbusername map as two seperate entities.
    rwlUsernameToDBUserName.readLock().lock();

    // The lookup key is always upper-cased here, whatever the case setting. The login-ID fallback
    // below uses the name as given.
    dbUserName = usernameToDBUserName.get(userName.toUpperCase());

    rwlUsernameToDBUserName.readLock().unlock();

    if (dbUserName == null) {

      String mappedUserName;
      // User not found in cache. Try the login ID map, otherwise return the
      // user name as is
      try {

        rwlLoginIDToUsername.readLock().lock();
        mappedUserName = loginIDToUsername.get(userName);

      } finally {

        rwlLoginIDToUsername.readLock().unlock();
      }

      if (mappedUserName != null) {
        return mappedUserName;

      }
      // With no DB name and no login mapping, the argument is returned unchanged, never null.
      return userName;
    } else {
      return dbUserName;
    }

  }

  /**
   * Get the username associated with the login id given in the user field.
   * 
   * @param loginID
   * @return username
   */
  public String getUserNameForLoginID(String loginID) throws AppRuntimeException {

    String userName;

    try {

      rwlLoginIDToUsername.readLock().lock();

      if (caseSensitive()) {
        userName = loginIDToUsername.get(loginID);

      } else {
        // Login IDs were stored upper-cased in this mode, so the query is folded to match.
        userName = loginIDToUsername.get(loginID.toUpperCase());
      }

    } catch (Exception e) {
      throw new AppRuntimeException(e);
    } finally {
      rwlLoginIDToUsername.readLock().unlock();

    }

    return userName;

  }

  /**
   * 
   * Return a Login ID associated with the user name provide. The user name is
   * considered to be an internal user since Login ID for external user is not
   * allowed to be stored in the cache.
   * 
   * 
   * @param userName
   * @return the alternate login ID, or null if there is none
   */
  public String getAlternateLoginIDForUserName(String userName)
    throws AppRuntimeException {

    String alternateLoginID = null;

    try {

      rwlUserNameToAlternateLoginID.readLock().lock();

      if (caseSensitive()) {

        alternateLoginID = userNameToAlternateLoginID.get(userName);

      } else {

        alternateLoginID = userNameToAlternateLoginID.get(userName
            .toUpperCase());
      }

    } catch (Exception e) {
      throw new AppRuntimeException(e);
    } finally {
      rwlUserNameToAlternateLoginID.readLock().unlock();
    }

    return alternateLoginID;

  }

  /**
   * 
   * Retrieve the list of users to be excluded from the breakin threshold from
   * the name/value pair and add them to a Set to be subsequently looked up.
   * 
   */
  private void populateBreakinThresholdExcludedUSers() {

    String usersList = Configuration
        .getProperty("norvora.security.breakInThreshold.disabled.users");

    // if usersList is either empty or null, there are no users to exclude
    if (usersList == null || usersList.trim().length() == 0) {

      return;
    }

    String delimiter = Configuration
        .getProperty("norvora.security.breakInThreshold.delimiter");

    if (delimiter == null) {
      delimiter = "|";
    }

    // StringTokenizer treats each character of the delimiter as a separator and drops empty
    // tokens. For example, "a||b" yields "a" and "b". Tokens are not trimmed, so " a" is kept with
    // its space.
    StringTokenizer tokens = new StringTokenizer(usersList, delimiter);

    while (tokens.hasMoreTokens()) {

      String name = tokens.nextToken();

      // Only blank tokens are skipped. Names with surrounding spaces are stored as they are.
      if (name.trim().length() != 0) {

        if (!breakinThresholdExcludedUsers.contains(name)) {

          breakinThresholdExcludedUsers.add(name);

        }
      }
    }

  }

  /**
   * Checks if a particular user exists in the list of users to be excluded from
   * the breakin threshold
   * 
   */
  public boolean isUserExcludedFromBreakinThreshold(String userName) {
    // An exact match with no case folding, whatever the case setting.
    return breakinThresholdExcludedUsers.contains(userName);
  }

  /**
   * 
   * Calls the configured failure callback, if any, to handle cleanup actions.
   * 
   */
  static void securityCacheLoadFailed(Exception exception) {
    // When this property is true, the callback is skipped even if a callback class is configured.
    if (Configuration
        .getBooleanProperty("norvora.security.disable.cache.failure.callback")) {
      return;
    }

    String callbackClassName = Configuration
        .getProperty("norvora.security.cache.failure.callback");
    if (callbackClassName != null) {
      try {
        Class<? extends SecurityCacheFailureCallback> callbackClass = Class
            .forName(callbackClassName).asSubclass(
                SecurityCacheFailureCallback.class);

        SecurityCacheFailureCallback callback = callbackClass.newInstance();

        // Checked exceptions from the callback are wrapped in
        // RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR. Unchecked ones pass through unchanged.
        callback.onLoadFailure(exception);

      } catch (ClassNotFoundException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR, e);
      } catch (InstantiationException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR, e);
      } catch (IllegalAccessException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR, e);
      } catch (AppException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR, e);
      } catch (InformationalException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_SECURITY_CACHE_FAILURE_CALLBACK_ERROR, e);
      }
    }
  }

  /**
   * 
   * Retrieve the list of default system users from the name/value pair and
   * add them to a Set to be subsequently looked up.
   * 
   */
  private void populateDefaultSystemUsers() {

    String usersList = Configuration
        .getProperty("norvora.security.default.system.users");

    // if usersList is either empty or null, there are no users to add
    if (usersList == null || usersList.trim().length() == 0) {

      return;
    }

    String delimiter = Configuration
        .getProperty("norvora.security.breakInThreshold.delimiter");

    if (delimiter == null) {
      delimiter = "|";
    }

    StringTokenizer tokens = new StringTokenizer(usersList, delimiter);

    while (tokens.hasMoreTokens()) {

      String name = tokens.nextToken();

      if (name.trim().length() != 0) {

        if (!defaultSystemUsers.contains(name)) {

          defaultSystemUsers.add(name);

        }
      }
    }

    /* Copy to uppercase to ease processing. */
    for (String nameTmp : defaultSystemUsers) {
      // Built after duplicates are removed. "Admin" and "ADMIN" are two entries above but collapse
      // to one here.
      defaultSystemUsersUpper.add(nameTmp.toUpperCase());

    }

  }

  /**
   * Checks if the supplied user is a default system user that has been
   * configured via the norvora.security.default.system.users property. When user
   * names are not case sensitive, the user supplied is compared against the
   * default system users in uppercase.
   * 
   * @param userName
   *          User to check.
   * @return True if supplied user is default system user - otherwise return
   *         false.
   */
  public boolean isUserDefaultSystemUser(String userName) {
    if (caseSensitive()) {
      return defaultSystemUsers.contains(userName);
    } else {
      // userName must not be null in case-insensitive mode. In case-sensitive mode a null just
      // returns false.
      return defaultSystemUsersUpper.contains(userName.toUpperCase());
    }
  }

}
