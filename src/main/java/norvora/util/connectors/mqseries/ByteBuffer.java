/*
 * Wraps a fixed-size byte array created through allocateDirect; array returns that same backing
 * array, not a copy.
 */
package norvora.util.connectors.mqseries;

final class ByteBuffer {

  private final byte[] byteArray;

  private ByteBuffer() {
    this(0);
  }

  private ByteBuffer(final int capacity) {
    byteArray = new byte[capacity];
  }

  public static ByteBuffer allocateDirect(final int capacity) {
    return new ByteBuffer(capacity);
  }

  public byte[] array() {
    return byteArray;
  }

}
