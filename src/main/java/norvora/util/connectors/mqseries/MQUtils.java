package norvora.util.connectors.mqseries;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

/**
 * A collection of static utility functions for encoding and decoding
 * MQSeries data. This type cannot be instantiated.
 */
public final class MQUtils {

  private static final String kPaddingChar = " ";

  /**
   * Constructor
   */
  private MQUtils() {
  }

  /**
   * Create a padding string of the specified size.
   *
   * @param size
   * The size of the padding string required.
   *
   * @return
   * The padding string.
   */
  public static String generatePadding(int size) {

    // Zero gives an empty string. A negative size makes the StringBuffer constructor throw
    // NegativeArraySizeException.
    StringBuffer resultBuffer = new StringBuffer(size);

    for (int i = 0; i < size; i++) {

      resultBuffer.append(kPaddingChar);

    }

    return resultBuffer.toString();
  }

  /**
   * Pad a string to the right.
   *
   * @param unpaddedString
   * The string to pad.
   *
   * @param size
   * The size the resulting string must be after padding.
   *
   * @return
   * The padded string.
   *
   * @throws AppRuntimeException
   */
  public static String padRight(String unpaddedString, int size)
    throws AppRuntimeException {

    String tempString;

    if (null == unpaddedString) {
      tempString = "";
    } else {
      tempString = unpaddedString;
    }

    // Input longer than size is rejected, never truncated. A null input counts as empty, so the
    // result is all spaces.
    if (tempString.length() > size) {

      AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_STRING_TOO_LARGE_FOR_MESSAGE);

      e.arg(tempString.length());
      e.arg(size);
      e.arg(tempString);

      throw new AppRuntimeException(e);
    }

    StringBuffer resultBuffer = new StringBuffer(size);

    resultBuffer.append(tempString);
    // For example, padRight("AB", 5) gives "AB   ".
    resultBuffer.append(generatePadding(size - tempString.length()));

    return resultBuffer.toString();

  }

  /**
   * Pads a string to the left.
   *
   * @param unpaddedString
   * The string to pad.
   *
   * @param size
   * The size the resulting string must be after padding.
   *
   * @return
   * The padded string.
   *
   * @throws AppRuntimeException
   */
  public static String padLeft(String unpaddedString, int size)
    throws AppRuntimeException {

    String tempString;

    if (null == unpaddedString) {
      tempString = "";
    } else {
      tempString = unpaddedString;
    }

    if (tempString.length() > size) {

      AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_STRING_TOO_LARGE_FOR_MESSAGE);

      e.arg(tempString.length());
      e.arg(size);
      e.arg(tempString);

      throw new AppRuntimeException(e);
    }

    StringBuffer resultBuffer = new StringBuffer(size);

    // For example, padLeft("42", 5) gives "   42". A string already of length size is returned
    // unchanged.
    resultBuffer.append(generatePadding(size - tempString.length()));
    resultBuffer.append(tempString);

    return resultBuffer.toString();

  }
}
