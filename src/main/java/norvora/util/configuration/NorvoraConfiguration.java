package norvora.util.configuration;

import norvora.util.resources.Configuration;

/**
 * The configuration properties of the server, as
 * {@link Configuration} resolves them.
 */
public class NorvoraConfiguration {

  /**
   * Returns a property.
   *
   * @param key The property name.
   * @return The value, or null when not set.
   */
  public String getString(final String key) {
    return Configuration.getProperty(key);
  }

  /**
   * Indicates whether a property is set to true or yes.
   *
   * @param key The property name.
   * @return true if set to true or yes, false otherwise.
   */
  public boolean getBoolean(final String key) {
    return Configuration.getBooleanProperty(key);
  }
}
