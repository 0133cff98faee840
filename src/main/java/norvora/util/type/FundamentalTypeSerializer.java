package norvora.util.type;

import norvora.util.exception.DateConversionException;
import norvora.util.resources.Configuration;
import norvora.util.resources.Locale;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * This class performs serialisation for all fundamental types. In
 * other words, this is responsible for serializing a number of fundamental
 * types into a string. Each individual method is used for a specific
 * fundamental type.
 *
 */
public class FundamentalTypeSerializer {

  // ___________________________________________________________________________
  /**
   * Date time format for serialising date times.
   */
  private static final String kDateTimeFormat = "yyyyMMdd'T'HHmmss";

  /**
   * Date format for serialising dates.
   */
  private static final String kDateFormat = "yyyyMMdd";

  private static final String kEnableOriginalBehavior
    = "norvora.server.date.serialize.with.gmt.offset";

  // ___________________________________________________________________________
  /** Protected constructor to prevent direct construction. */
  protected FundamentalTypeSerializer(
    ) {

    // Empty method body
  }

  // ___________________________________________________________________________
  /**
   * Convert server side core type to a client side type for serialisation.
   *
   * @param v core value
   * @return client side type for serialisation
   */
  public static String convertFromSvrChar(char v) {

    return String.valueOf(v);
  }

  // ___________________________________________________________________________
  /**
   * Convert client side type to a server side core type.
   *
   * @param v client value
   * @return server type for serialisation
   */
  public static char convertToSvrChar(String v) {

    // Only the first character is kept. An empty string throws StringIndexOutOfBoundsException and
    // null throws NullPointerException.
    return v.charAt(0);
  }

  // ___________________________________________________________________________
  /**
   * Convert server side core type to a client side type for serialisation.
   *
   * @param v core value
   * @return client side type for serialisation
   */
  public static String convertFromSvrDate(Date v) {

    String temp;

    // The property chooses between formatting in the JVM default time zone here and delegating to
    // Locale.getFormattedDate. Both paths use the yyyyMMdd pattern.
    if (Configuration.getBooleanProperty(kEnableOriginalBehavior)) {

      // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
      // must not be shared.
      DateFormat formatter = new SimpleDateFormat(kDateFormat);

      temp = formatter.format(new java.util.Date(v.asLong()));
    } else {

      temp = Locale.getFormattedDate(v, kDateFormat);
    }

    return temp;
  }

  // ___________________________________________________________________________
  /**
   * Convert client side type to a server side core type.
   *
   * @param v client value
   * @return server type for serialisation
   * @throws RuntimeException
   */
  public static Date convertToSvrDate(String v)
    throws RuntimeException {
    try {
      return Date.getDate(v);
    } catch (DateConversionException e) {
      // Wraps the checked conversion failure so callers need not declare it, and keeps the
      // original as the cause.
      throw new RuntimeException(e);
    }
  }

  // ___________________________________________________________________________
  /**
   * Convert server side core type to a client side type for serialisation.
   *
   * @param v Core value
   * @return client side type for serialisation
   */
  public static String convertFromSvrDateTime(DateTime v) {

    DateFormat formatter = new SimpleDateFormat(
      kDateTimeFormat);

    // The output has eight date digits, a literal T and six time digits, in the JVM default time
    // zone, with no zone or milliseconds.
    return formatter.format(new java.util.Date(v.asLong()));
  }

  // ___________________________________________________________________________
  /**
   * Convert client side type to a server side core type.
   *
   * @param v client value
   * @return server type for serialisation
   * @throws RuntimeException
   */
  public static DateTime convertToSvrDateTime(String v)
    throws RuntimeException {
    try {
      return DateTime.getDateTime(v);
    } catch (DateConversionException e) {
      throw new RuntimeException(e);
    }
  }

  // ___________________________________________________________________________
  /**
   * Convert server side type to a client side type for serialisation.
   *
   * @param v core value
   * @return client side type for serialisation
   */
  public static double convertFromSvrMoney(Money v) {

    // Returns whole currency units, not the stored hundredths: a stored 145 gives 1.45.
    return v.getValue();
  }

  // ___________________________________________________________________________
  /**
   * Convert client side type to a server side type.
   *
   * @param v client value
   * @return server type for serialisation
   */
  public static Money convertToSvrMoney(double v) {

    // Rounds through Money(double), so NaN or infinite input throws RuntimeException.
    return new Money(v);
  }

}
