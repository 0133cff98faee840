package norvora.util.resources;

/**
 * Converts unique identifiers between their long form and the 8 byte form
 * stored in binary key columns.
 */
public final class UniqueIDUtil {

  /** The number of bytes of a long. */
  private static final int kLongBytes = 8;

  private UniqueIDUtil() {
    // Prevent instantiation
  }

  /**
   * Converts a long to 8 bytes, most significant first.
   *
   * @param value The long.
   * @return The bytes.
   */
  public static byte[] longToBytes(final long value) {

    final byte[] bytes = new byte[kLongBytes];
    for (int i = kLongBytes - 1, shift = 0; i >= 0; i--, shift += 8) {
      bytes[i] = (byte) (value >>> shift);
    }
    return bytes;
  }

  /**
   * Converts bytes, most significant first, to a long.
   *
   * @param bytes The bytes, may be null.
   * @return The long, 0 for null.
   */
  public static long bytesToLong(final byte[] bytes) {

    long value = 0;
    if (bytes != null) {
      for (final byte each : bytes) {
        value = (value << 8) | (each & 0xFF);
      }
    }
    return value;
  }
}
