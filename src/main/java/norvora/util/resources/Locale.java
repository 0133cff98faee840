package norvora.util.resources;

import norvora.util.type.Date;
import norvora.util.type.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locale dependent formatting of dates and date times. Date times are
 * formatted in the server's time zone; the formats are cached until
 * {@link #resetLocaleCache()}, e.g. after the time zone changes.
 */
public final class Locale {

  /** The formats, by pattern or style and locale. */
  private static final Map<String, DateFormat> stFormats =
    new ConcurrentHashMap<String, DateFormat>();

  private Locale() {
    // Prevent instantiation
  }

  /**
   * Returns the locale used where a program has none.
   *
   * @return The default server locale.
   */
  public static String getFallbackLocale() {
    return ProgramLocale.getDefaultServerLocale();
  }

  /**
   * Formats a date with a pattern.
   *
   * @param date The date.
   * @param pattern The SimpleDateFormat pattern, e.g. "yyyyMMdd".
   * @return The formatted date.
   */
  public static String getFormattedDate(final Date date, final String pattern) {

    // a Date is held as midnight GMT of its day
    final DateFormat format = getFormat("GMT " + pattern, null);
    synchronized (format) {
      return format.format(new java.util.Date(date.asLong()));
    }
  }

  /**
   * Formats the date of a date time in the default date format of a locale.
   *
   * @param dateTime The date time.
   * @param locale The locale.
   * @return The formatted date.
   */
  public static String getFormattedDate(final DateTime dateTime,
    final java.util.Locale locale) {
    return format(dateTime, "date", locale);
  }

  /**
   * Formats a date time with a pattern.
   *
   * @param dateTime The date time.
   * @param pattern The SimpleDateFormat pattern, e.g. "yyyyMMdd'T'HHmmss".
   * @return The formatted date time.
   */
  public static String getFormattedDateTime(final DateTime dateTime,
    final String pattern) {
    return format(dateTime, "pattern " + pattern, null);
  }

  /**
   * Formats a date time with a pattern in a locale.
   *
   * @param dateTime The date time.
   * @param pattern The SimpleDateFormat pattern.
   * @param locale The locale of the names in the pattern.
   * @return The formatted date time.
   */
  public static String getFormattedDateTime(final DateTime dateTime,
    final String pattern, final java.util.Locale locale) {
    return format(dateTime, "pattern " + pattern, locale);
  }

  /**
   * Formats a date time in the default date time format of a locale.
   *
   * @param dateTime The date time.
   * @param locale The locale.
   * @return The formatted date time.
   */
  public static String getFormattedDateTime(final DateTime dateTime,
    final java.util.Locale locale) {
    return format(dateTime, "datetime", locale);
  }

  /**
   * Drops the cached formats, so that new ones take the current time zone.
   */
  public static void resetLocaleCache() {
    stFormats.clear();
  }

  /**
   * Formats a date time.
   *
   * @param dateTime The date time.
   * @param kind The kind of format, see {@link #getFormat}.
   * @param locale The locale, may be null.
   * @return The formatted date time.
   */
  private static String format(final DateTime dateTime, final String kind,
    final java.util.Locale locale) {

    final DateFormat format = getFormat(kind, locale);
    synchronized (format) {
      return format.format(new java.util.Date(dateTime.asLong()));
    }
  }

  /**
   * Returns a cached format.
   *
   * @param kind "date", "datetime", "pattern &lt;pattern&gt;" (server time zone)
   * or "GMT &lt;pattern&gt;".
   * @param locale The locale; null for the default server locale.
   * @return The format.
   */
  private static DateFormat getFormat(final String kind,
    final java.util.Locale locale) {

    final java.util.Locale formatLocale = locale != null ? locale
      : ProgramLocale.parseLocale(ProgramLocale.getDefaultServerLocale());
    final String key = kind + '|' + formatLocale;
    DateFormat format = stFormats.get(key);
    if (format == null) {
      format = newFormat(kind, formatLocale);
      final DateFormat cached = stFormats.putIfAbsent(key, format);
      if (cached != null) {
        format = cached;
      }
    }
    return format;
  }

  /**
   * Creates a format.
   *
   * @param kind See {@link #getFormat}.
   * @param formatLocale The locale.
   * @return The format.
   */
  private static DateFormat newFormat(final String kind,
    final java.util.Locale formatLocale) {

    if ("date".equals(kind)) {
      return DateFormat.getDateInstance(DateFormat.MEDIUM, formatLocale);
    }
    if ("datetime".equals(kind)) {
      return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.MEDIUM, formatLocale);
    }
    final SimpleDateFormat format = new SimpleDateFormat(
      kind.substring(kind.indexOf(' ') + 1), formatLocale);
    if (kind.startsWith("GMT ")) {
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    return format;
  }
}
