package norvora.util.security;

/**
 * A security identifier (SID) of a security group, with the SID's type
 * (e.g. FUNCTION).
 * <p>
 * Immutable and thus thread safe.
 */
public class SecurityGroupAndSIDDetails {

  /** The SID. */
  private final String sidName;

  /** The type of the SID. */
  private final String sidType;

  /**
   * Creates the details.
   *
   * @param sidName the SID
   * @param sidType the type of the SID
   */
  public SecurityGroupAndSIDDetails(final String sidName,
      final String sidType) {

    this.sidName = sidName;
    this.sidType = sidType;
  }

  /**
   * @return the SID
   */
  public String getSidName() {

    return sidName;
  }

  /**
   * @return the type of the SID
   */
  public String getSidType() {

    return sidType;
  }
}
