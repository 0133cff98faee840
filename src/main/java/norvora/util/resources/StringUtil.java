package norvora.util.resources;

/**
 * String helpers used throughout the infrastructure.
 */
public final class StringUtil {

  private StringUtil() {
    // Prevent instantiation
  }

  /**
   * Indicates whether a string is null or empty.
   *
   * @param text The string.
   * @return true if the string is null or has no characters.
   */
  public static boolean isNullOrEmpty(final String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Replaces every occurrence of a text within a string.
   *
   * @param text The string.
   * @param find The text to find.
   * @param with The replacement.
   * @return The string with every occurrence replaced.
   */
  public static String replace(final String text, final String find,
    final String with) {
    return text.replace(find, with);
  }

  /**
   * Removes the trailing spaces, and only spaces, of a string.
   *
   * @param text The string, may be null.
   * @return The string without trailing spaces, null for null.
   */
  public static String rtrimSpacesOnly(final String text) {

    if (text == null) {
      return null;
    }
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == ' ') {
      end--;
    }
    return text.substring(0, end);
  }

  /**
   * Maps a JNDI name such as <code>jms/X</code> or <code>jdbc/curamdb</code> to
   * one flat name usable in the file-system naming context; binding and
   * lookup use the same name.
   *
   * @param jndiName The JNDI name.
   * @return The flat name.
   */
  public static String getContextName(final String jndiName) {
    return jndiName.replace('/', '_');
  }
}
