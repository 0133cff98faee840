package norvora.util.security;

/**
 * The cached details of a function identifier (FID): the security identifier
 * (SID) that guards it and whether it is enabled.
 * <p>
 * Immutable and thus thread safe.
 */
public class FIDDetails {

  /** The SID of the function. */
  private final String sidName;

  /** Whether the function is enabled. */
  private final boolean fidEnabled;

  /**
   * Creates the details.
   *
   * @param sidName the SID of the function
   * @param fidEnabled whether the function is enabled
   */
  public FIDDetails(final String sidName, final boolean fidEnabled) {

    this.sidName = sidName;
    this.fidEnabled = fidEnabled;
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
