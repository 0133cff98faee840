package norvora.util.security;

/**
 * A function identifier (a row of SECURITYFID): the function, its SID and
 * whether it is enabled.
 * <p>
 * Immutable and thus thread safe.
 */
public class FIDSIDDetails {

  /** The function identifier. */
  private final String fidName;

  /** The SID of the function. */
  private final String sidName;

  /** Whether the function is enabled. */
  private final boolean fidEnabled;

  /**
   * Creates the row.
   *
   * @param fidName the function identifier
   * @param sidName the SID of the function
   * @param fidEnabled whether the function is enabled
   */
  public FIDSIDDetails(final String fidName, final String sidName,
      final boolean fidEnabled) {

    this.fidName = fidName;
    this.sidName = sidName;
    this.fidEnabled = fidEnabled;
  }

  /**
   * @return the function identifier
   */
  public String getFidName() {

    return fidName;
  }

  /**
   * @return the SID of the function
   */
  public String getSidName() {

    return sidName;
  }

  /**
   * @return whether the function is enabled
   */
  public boolean getFidEnabled() {

    return fidEnabled;
  }
}
