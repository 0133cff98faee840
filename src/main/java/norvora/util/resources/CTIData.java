package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Used to parse CTI data.
 */
public final class CTIData {

  private CTIData() {
  }

  // ___________________________________________________________________________
  /**
   * Parses the CTI Data parameters into a map.
   * 
   * @param ctiData
   *          CTI Data, which should have the block of name value pairs encoded.
   * 
   * @return Returns the CTI Data in a name-value map with the names being the
   *         key in the map.
   * 
   * @throws AppException
   *           If the CTI Data is invalid.
   */
  public static Map<String, String> parseParameters(String ctiData)
    throws AppException {

    Map<String, String> map = new HashMap<String, String>();

    String unescapedParameterList = "";
    try {
      // Decode the URL encoded parameter block
      final URLCodec encoder = new URLCodec();
      // The whole block is decoded before splitting, so an encoded & or = inside a value (%26,
      // %3D) becomes a separator.
      unescapedParameterList = encoder.decode(ctiData, "UTF-8");
    } catch (DecoderException e) {
      AppException exception = new AppException(
        INFRASTRUCTURE.ID_INVALID_CTI_DATA, e);
      exception.arg(ctiData);
      throw exception;
    } catch (UnsupportedEncodingException e) {
      AppException exception = new AppException(
        INFRASTRUCTURE.ID_INVALID_CTI_DATA, e);
      exception.arg(ctiData);
      throw exception;
    }

    // Split into multiple name-value pairs.
    StringTokenizer tokenizer = new StringTokenizer(unescapedParameterList, "&");
    // StringTokenizer skips empty tokens, so "a=1&&b=2" gives two pairs and an empty block gives
    // an empty map.
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      int indexOfEquals = token.indexOf("=");
      // A single token without = rejects the whole block.
      if (indexOfEquals == -1) {
        AppException exception = new AppException(
          INFRASTRUCTURE.ID_INVALID_CTI_DATA);
        exception.arg(ctiData);
        throw exception;
      }

      // Split at the first =, so "a=b=c" maps a to "b=c".
      String name = token.substring(0, indexOfEquals);
      String value = token.substring(indexOfEquals + 1);
      // A repeated name keeps its last value.
      map.put(name, value);
    }

    return map;
  }

}
