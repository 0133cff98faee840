package norvora.util.type;

import norvora.util.exception.UnimplementedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Provides a type for representing an array of bytes. Use objects of this
 * class when you would like to have type checking / distinction when an
 * array of bytes is used.
 *
 * The array passed to the single-argument constructor is referenced
 * directly, not copied; the sub-array constructor and {@link #copyBytes()}
 * work on copies.
 */
public class Blob implements Serializable {

  /**
   * empty blob.
   */
  public static final Blob kEmptyBlob = new Blob();

  /**
   * Java SerialVersionUid.
   */
  private final static long serialVersionUID = 16705L;

  /**
   * Array of bytes that this object references.
   *
   * The native type specified in the XSD is translated to byte array.
   */
  private byte[] value;

  /**
   * A zero-length array rather than null, so length(), copyBytes(), equals() and serialization
   * never meet a null value.
   */
  public Blob() {
    value = new byte[] {};
  }

  /**
   * Basic constructor from a byte array. If the array is null it will be
   * translated into a Blob of length 0, rather than a null Blob.
   * The given array is referenced directly, not copied.
   *
   * @param byteArray Byte array used to initialise the content of the Blob
   * object.
   */
  public Blob(byte byteArray[]) {

    // A non-null array is shared with the caller, so later writes to it show through this Blob.
    value = byteArray == null ? new byte[] {} : byteArray;

  }

  /**
   * Constructor from subset of a byte array. If the array is null it will be
   * translated into a Blob of length 0, rather than a null Blob.
   * The byte array content is also copied into a separate byte array.
   *
   * @param byteArray
   * Byte array used to initialize the content of the Blob object.
   *
   * @param startOffset
   * Start offset within the array for subset extraction.
   *
   * @param len
   * Length of subset to extract from the byte array.
   */
  public Blob(byte byteArray[], int startOffset, int len) {

    // A null source gives an empty Blob whatever startOffset and len are; neither is checked in
    // that case.
    if (byteArray == null) {
      value = new byte[] {};
      return;
    }

    value = new byte[len];

    // A negative len fails at the allocation above. Otherwise an IndexOutOfBoundsException is
    // thrown when startOffset + len exceeds the source length, e.g. length 10, offset 8, len 4.
    System.arraycopy(byteArray, startOffset, value, 0, len);
  }

  /**
   * Concatenates a Blob with a byte[] to create a new Blob with the given
   * data appended to the end.
   *
   * @param data
   * the byte[] to append. If null, a new Blob with this Blob's data is
   * returned.
   *
   * @return new Blob containing the old data followed by the new data.
   */
  public Blob concatenate(byte[] data) {

    // The new Blob shares this Blob's array rather than copying it.
    if (data == null)
      return new Blob(this.value);

    // Existing bytes go first and the appended data follows, e.g. 3 bytes plus 2 gives 5, with the
    // new data starting at index 3.
    byte[] newValue = new byte[data.length + value.length];

    System.arraycopy(value, 0, newValue, 0, value.length);

    System.arraycopy(data, 0, newValue, value.length, data.length);

    return new Blob(newValue);
  }

  /**
   * Determines whether two Blob objects have the same value. Two Blob objects
   * are considered to have the same value if each corresponding byte in the
   * object's byte arrays has the same value.
   *
   * @param rightHandSide
   * Right hand Blob instance to compare.
   *
   * @return True if both operands have the same value else false.
   */
  @Override
  public boolean equals(Object rightHandSide) {
    // instanceof is false for null, so equals(null) returns false.
    if (!(rightHandSide instanceof Blob)) {
      return false;
    }

    final Blob local = (Blob) rightHandSide;

    return java.util.Arrays.equals(value, local.value);
  }

  /**
   * Returns a hash code value for the Blob object.
   *
   * @see Object#hashCode()
   *
   * @throws UnimplementedException
   * if the method is called.
   *
   * @return Nothing
   */
  @Override
  public int hashCode() throws UnimplementedException {

    throw (new UnimplementedException());
  }

  /**
   * Returns an array of bytes based on the
   * value held in this object.  The returned array of bytes will be copied
   * so that you can markup / play with the resulting array without changing
   * the value in this object.
   *
   * @return A new array of bytes based upon the current value in the object.
   */
  public byte[] copyBytes() {

    byte[] copy = new byte[value.length];
    System.arraycopy(value, 0, copy, 0, value.length);
    return copy;
  }

  /**
   * Returns the length of the byte array held within the Blob.
   *
   * @return The length of the byte array held in this object.
   */
  public int length() {
    return value.length;
  }

  /**
   * Returns a String representation of the object.
   *
   * @return String containing details of the type and contents.
   */
  @Override
  public String toString() {

    final int kMaxBytes = 16;
    StringBuffer result = new StringBuffer();
    result.append(this.getClass().getName()).append(" len=")
      .append(String.valueOf(value.length)).append(", val=");

    for (int i = 0; (i < kMaxBytes) && (i < value.length); i++) {
      // Bytes are sign-extended and have no padding or separator: 15 prints "f" and -1 prints
      // "ffffffff", so the output is not fixed-width.
      result.append(Integer.toHexString(value[i]));
    }
    // Only the first 16 bytes are printed, and the ellipsis marks that more were cut off.
    if (value.length > kMaxBytes) {
      result.append("...");
    }

    return (result.toString());
  }

  /**
   * For serialization reasons.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {

    // A length prefix followed by the raw bytes; readObject reads them back in the same order.
    out.writeInt(value.length);
    out.write(value);
  }

  /**
   * For serialization reasons.
   */
  private void readObject(ObjectInputStream in) throws IOException {

    int length;

    length = in.readInt();

    // The array is sized from the stored length, and readFully throws EOFException if the stream
    // holds fewer bytes.
    byte[] newArray = new byte[length];

    in.readFully(newArray);

    value = newArray;
  }
}
