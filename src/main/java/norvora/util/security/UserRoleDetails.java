package norvora.util.security;

/**
 * A user and the security role the user has. For a role that no user has,
 * the user name is null.
 * <p>
 * Immutable and thus thread safe.
 */
public class UserRoleDetails {

  /** The user name (null for a role without users). */
  private final String userName;

  /** The role name. */
  private final String roleName;

  /**
   * Creates the details.
   *
   * @param userName the user name, null for a role without users
   * @param roleName the role name
   */
  public UserRoleDetails(final String userName, final String roleName) {

    this.userName = userName;
    this.roleName = roleName;
  }

  /**
   * @return the user name, null for a role without users
   */
  public String getUserName() {

    return userName;
  }

  /**
   * @return the role name
   */
  public String getRoleName() {

    return roleName;
  }
}
