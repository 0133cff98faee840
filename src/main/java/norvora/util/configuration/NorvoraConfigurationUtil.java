package norvora.util.configuration;

/**
 * Gives access to the server configuration.
 */
public final class NorvoraConfigurationUtil {

  /** The configuration. */
  private static final NorvoraConfiguration kConfiguration =
    new NorvoraConfiguration();

  private NorvoraConfigurationUtil() {
    // Prevent instantiation
  }

  /**
   * Returns the server configuration.
   *
   * @return The configuration.
   */
  public static NorvoraConfiguration getConfiguration() {
    return kConfiguration;
  }
}
