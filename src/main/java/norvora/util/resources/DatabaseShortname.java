package norvora.util.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Short names of database objects, for databases that limit the length of
 * names. The mapping of long names to short names is read from the optional
 * class path resource <code>DatabaseShortnames.properties</code>
 * (<code>LONGNAME=SHORTNAME</code>); without it no name is shortened.
 */
public final class DatabaseShortname {

  /** The long names, upper case, mapped to their short names. */
  private static final Map<String, String> kShortNames = loadShortNames();

  private DatabaseShortname() {
    // Prevent instantiation
  }

  /**
   * Indicates whether any name is shortened.
   *
   * @return true if short names are in use.
   */
  public static boolean isUseShortNames() {
    return !kShortNames.isEmpty();
  }

  /**
   * Returns the short name of a database object name or SQL token.
   *
   * @param name The name.
   * @return The short name, or the name itself when it is not mapped.
   */
  public static String shorten(final String name) {

    final String shortName = kShortNames.get(name.toUpperCase());
    return shortName == null ? name : shortName;
  }

  /**
   * Reads the mapping resource.
   *
   * @return The mapping, empty when there is no resource.
   */
  private static Map<String, String> loadShortNames() {

    final Map<String, String> shortNames = new HashMap<String, String>();
    try {
      final InputStream in = DatabaseShortname.class.getClassLoader()
        .getResourceAsStream("DatabaseShortnames.properties");
      if (in != null) {
        try {
          final Properties properties = new Properties();
          properties.load(in);
          for (final String name : properties.stringPropertyNames()) {
            shortNames.put(name.toUpperCase(),
              properties.getProperty(name).trim());
          }
        } finally {
          in.close();
        }
      }
    } catch (final IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    return shortNames;
  }
}
