package norvora.util.message;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Merges message texts with their arguments.
 */
public final class MessageUtil {

  private MessageUtil() {
    // Prevent instantiation
  }

  /**
   * Merges the arguments into the placeholders {0}, {1}, ... of a text, as
   * MessageFormat formats them in the locale.
   *
   * @param text The text.
   * @param arguments The arguments, in placeholder order; may be null.
   * @param locale The locale; null for the default locale.
   * @return The merged text.
   */
  public static String mergeTextAndArguments(final String text,
    final List<?> arguments, final Locale locale) {

    final MessageFormat format = locale == null
      ? new MessageFormat(text) : new MessageFormat(text, locale);
    return format.format(arguments == null ? new Object[0]
      : arguments.toArray());
  }

  /**
   * Merges the arguments into the placeholders {0}, {1}, ... of a text.
   *
   * @param text The text.
   * @param arguments The arguments, in placeholder order; may be null.
   * @return The merged text.
   */
  public static String mergeTextAndArguments(final String text,
    final List<String> arguments) {
    return mergeTextAndArguments(text, arguments, null);
  }
}
