package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.type.StringList;

import java.util.List;

/**
 * Reads the security tables (users, roles, security groups, security
 * identifiers, function identifiers and login IDs) for the security cache.
 * The implementation is loaded by name:
 * <code>norvora.util.internal.security.impl.SecurityCacheLoaderImpl</code>.
 */
public interface SecurityCacheLoader {

  /**
   * Reads every function identifier with its security identifier.
   *
   * @return the function identifiers
   */
  List<FIDSIDDetails> joinFidSidFunctionIdentifier()
      throws AppException, InformationalException;

  /**
   * Reads every user with the user's role.
   *
   * @return the users
   */
  List<UserRoleDetails> readAllUsers()
      throws AppException, InformationalException;

  /**
   * Reads the roles that no user has; their user names are null.
   *
   * @return the roles without users
   */
  List<UserRoleDetails> readAllNonUserRoles()
      throws AppException, InformationalException;

  /**
   * Reads every alternate login ID with the user it belongs to.
   *
   * @return the login IDs
   */
  List<ExtendedUserInfoDetails> readLoginIDsToUsers()
      throws AppException, InformationalException;

  /**
   * Reads the security groups of a role.
   *
   * @param roleName the role
   * @return the names of the role's groups
   */
  StringList readRoleGroups(String roleName)
      throws AppException, InformationalException;

  /**
   * Reads the security identifiers of a security group, with their types.
   *
   * @param groupName the group
   * @return the group's SIDs
   */
  List<SecurityGroupAndSIDDetails> joinGroupSid(String groupName)
      throws AppException, InformationalException;

  /**
   * Reads the security identifiers of a type.
   *
   * @param sidType the SID type, e.g. FUNCTION
   * @return the names of the SIDs of that type
   */
  StringList readSIDsByType(String sidType)
      throws AppException, InformationalException;

  /**
   * Tells whether the user is on the users table.
   *
   * @param userName the user name as stored
   * @return true if the user exists
   */
  boolean isUserOnTable(String userName)
      throws AppException, InformationalException;
}
