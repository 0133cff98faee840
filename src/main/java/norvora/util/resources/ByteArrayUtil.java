package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * This class provides a series of utility functions for conversion between byte
 * array and base64 encoded string.
 */

public final class ByteArrayUtil {

  // ___________________________________________________________________________
  // Class Constants and Variables
  // ___________________________________________________________________________
  private final static String kEncoding = "UTF-8";

  // ___________________________________________________________________________
  // Constructors
  // ___________________________________________________________________________
  private ByteArrayUtil() {

  }

  // ___________________________________________________________________________
  // Class Methods
  // ___________________________________________________________________________

  /**
   * Convert a byte array into its base 64 encoded String.
   * 
   * @param abyteArray
   *          The byte array to be converted.
   * 
   * @return The base 64 encoded String of the given byte array.
   */
  public static String byteArrayToBase64EncodedString(final byte[] abyteArray)
      throws AppRuntimeException {
    // Null input gives an empty string, never null.
    if (abyteArray == null) {
      return "";
    }

    String resultStr = "";
    try {
      // Base64 output is ASCII, so decoding it as UTF-8 gives one char per byte.
      resultStr = new String(new Base64().encode(abyteArray), kEncoding);
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this wrapping into AppRuntimeException is not
      // expected to run.
      AppException exc = new AppException(
          INFRASTRUCTURE.RUN_ID_UNSUPPORTED_ENCODING, e);
      exc.arg(kEncoding);
      throw new AppRuntimeException(exc);
    }

    return resultStr;
  }

  /**
   * Convert a base 64 encoded String into its byte array.
   * 
   * @param base64EncodedString
   *          The base 64 encoded String to be converted.
   * 
   * @return The byte array of the given base 64 encoded String.
   */
  public static byte[] base64EncodedStringToByteArray(
      final String base64EncodedString) throws AppRuntimeException {
    // Null input gives an empty array, never null.
    byte[] resultArray = new byte[0];
    if (base64EncodedString == null) {
      return resultArray;
    }

    try {
      // The string is turned into bytes as UTF-8 before Base64 decoding.
      resultArray = new Base64()
          .decode(base64EncodedString.getBytes(kEncoding));
    } catch (UnsupportedEncodingException e) {
      AppException exc = new AppException(
          INFRASTRUCTURE.RUN_ID_UNSUPPORTED_ENCODING, e);
      exc.arg(kEncoding);
      throw new AppRuntimeException(exc);
    }
    return resultArray;
  }

}
