package norvora.util.common.util;

import java.util.List;

/**
 * Packs a catalog message - catalog name, entry name and argument values -
 * into one string that can travel to a client and be unpacked there.
 * <p>
 * The packed form is <code>catalog:entry</code> followed, for each argument,
 * by <code>:length:value</code>, so any character may appear in a value.
 * </p>
 */
public final class MessageUtil {

  private MessageUtil() {
    // Prevent instantiation
  }

  /**
   * Packs a message.
   *
   * @param catalogName The catalog name.
   * @param entry The entry name.
   * @param arguments The argument values; may be null.
   * @return The packed message.
   */
  public static String packMessage(final String catalogName,
    final String entry, final List<?> arguments) {

    final StringBuilder packed =
      new StringBuilder(catalogName).append(':').append(entry);
    if (arguments != null) {
      for (final Object argument : arguments) {
        final String value = String.valueOf(argument);
        packed.append(':').append(value.length()).append(':').append(value);
      }
    }
    return packed.toString();
  }
}
