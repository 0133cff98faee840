package norvora.util.type;

/**
 * String Helper class.
 *
 */
public abstract class StringHelper {

  // ___________________________________________________________________________
  /**
   * Empty string constant.
   */
  public static final String EMPTY_STRING = "";

  // ___________________________________________________________________________
  /**
   * Predicate that tests if a string is empty after trimming.
   *
   * @param string
   *          The String to test. null String is treated as empty String.
   * @return true in case the string represents an empty String.
   */
  public static boolean isEmpty(final String string) {
    // Null and whitespace-only strings both count as empty, because trim maps null to "".
    return trim(string).length() == 0;
  }

  // ___________________________________________________________________________
  /**
   * Removes leading and trailing whitespace as well as collapses multiple
   * internal spaces into a single space.
   *
   * @param string The String to compress.
   * @return The compressed String.
   */
  public static String trim(final String string) {

    String trimmedString = trimExternal(string);
    String uncompressed;

    // Replace all double spaces with single spaces.
    do {
      uncompressed = trimmedString;
      // One pass only halves a run of spaces, so four spaces become two, which is why the loop
      // repeats until nothing changes. Only the space character is collapsed; inner tabs and
      // newlines stay.
      trimmedString = trimmedString.replaceAll("  ", " ");
    } while (!trimmedString.equals(uncompressed));

    return trimmedString;
  }

  // ___________________________________________________________________________
  /**
   * Remove leading and trailing whitespace, but do not collapse internal
   * whitespaces. It will return an empty String instead of null if a null String
   * is passed in.
   *
   * @param string The String to trim. If it's null, return an empty String.
   * @return The trimmed String.
   */
  public static String trimExternal(final String string) {
    // String.trim strips every character up to U+0020 from both ends.
    return string == null ? EMPTY_STRING : string.trim();
  }

  // ___________________________________________________________________________
  /**
   * Return the empty string if zero, or return the string representation if
   * non-zero.
   * 
   * @param value the value to convert
   * @return empty or string representation
   */
  public static String zero2EmptyString(final long value) {
    // 0 gives "", 42 gives "42" and -7 gives "-7".
    return value == 0L ? EMPTY_STRING : String.valueOf(value); 
  }

}
