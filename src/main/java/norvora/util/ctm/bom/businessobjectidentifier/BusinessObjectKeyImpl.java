package norvora.util.ctm.bom.businessobjectidentifier;

/**
 * Implementation of the {@link BusinessObjectKey} interface: a key value
 * compared by value.
 */
public class BusinessObjectKeyImpl implements BusinessObjectKey {

  // Serialization support
  private static final long serialVersionUID = 1L;

  // The key value.
  private final String key;

  /**
   * Constructs a business object key.
   *
   * @param key
   *          the key value
   *
   * @throws NullPointerException
   *           if key is null
   * @throws IllegalArgumentException
   *           if key is an empty string
   */
  public BusinessObjectKeyImpl(final String key) {

    if (key.isEmpty()) {
      throw new IllegalArgumentException("empty business object key");
    }
    this.key = key;
  }

  /**
   * Gets the key value.
   *
   * @return the key value
   */
  @Override
  public String get() {

    return key;
  }

  /**
   * Two business object keys are equal if they have the same value.
   *
   * @param other
   *          the object to compare with
   *
   * @return true if other is a business object key of the same value
   */
  @Override
  public boolean equals(final Object other) {

    return other instanceof BusinessObjectKey
      && key.equals(((BusinessObjectKey) other).get());
  }

  /**
   * Hash code of the key value.
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {

    return key.hashCode();
  }

  /**
   * The key value.
   *
   * @return the key value
   */
  @Override
  public String toString() {

    return key;
  }

}
