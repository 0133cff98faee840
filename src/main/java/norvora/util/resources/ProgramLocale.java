package norvora.util.resources;

/**
 * Locales of the server and of its users.
 */
public final class ProgramLocale {

  /** The locale used when none is configured. */
  private static final String kDefaultLocale = "en";

  /** The user preference holding a user's locale. */
  private static final String kLocalePreference = "locale";

  private ProgramLocale() {
    // Prevent instantiation
  }

  /**
   * Returns the default locale of the server, the property
   * <code>norvora.environment.default.locale</code>, "en" when not set.
   *
   * @return The locale identifier, e.g. "en_US".
   */
  public static String getDefaultServerLocale() {

    final String locale =
      Configuration.getProperty("norvora.environment.default.locale");
    return locale == null ? kDefaultLocale : locale;
  }

  /**
   * Parses a locale identifier such as "en", "en_US" or "en-US".
   *
   * @param locale The locale identifier, may be null.
   * @return The locale, or null for null.
   */
  public static java.util.Locale parseLocale(final String locale) {

    if (locale == null) {
      return null;
    }
    final String[] parts = locale.trim().split("[_-]", 3);
    return new java.util.Locale(parts[0], parts.length > 1 ? parts[1] : "",
      parts.length > 2 ? parts[2] : "");
  }

  /**
   * Returns the stored locale of a user, read within the current transaction,
   * or the default server locale when the user has none.
   *
   * @param userName The user name.
   * @return The user's locale.
   */
  public static java.util.Locale getLocale(final String userName) {

    final String locale =
      UserPreference.getPreference(userName, kLocalePreference);
    return parseLocale(locale == null ? getDefaultServerLocale() : locale);
  }
}
