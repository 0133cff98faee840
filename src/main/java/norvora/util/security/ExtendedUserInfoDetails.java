package norvora.util.security;

/**
 * The alternate login ID of a user (a row of EXTENDEDUSERSINFO).
 * <p>
 * Immutable and thus thread safe.
 */
public class ExtendedUserInfoDetails {

  /** The user name. */
  private final String userName;

  /** The login ID. */
  private final String loginID;

  /** The login ID in upper case. */
  private final String upperLoginID;

  /**
   * Creates the details.
   *
   * @param userName the user name
   * @param loginID the login ID
   * @param upperLoginID the login ID in upper case
   */
  public ExtendedUserInfoDetails(final String userName, final String loginID,
      final String upperLoginID) {

    this.userName = userName;
    this.loginID = loginID;
    this.upperLoginID = upperLoginID;
  }

  /**
   * @return the user name
   */
  public String getUserName() {

    return userName;
  }

  /**
   * @return the login ID
   */
  public String getLoginID() {

    return loginID;
  }

  /**
   * @return the login ID in upper case
   */
  public String getUpperLoginID() {

    return upperLoginID;
  }
}
