package norvora.util.ctm.bom.businessobjectidentifier;

/**
 * Implementation of the {@link BusinessObjectType} interface: a type value
 * with an optional human readable name, compared by value.
 */
public class BusinessObjectTypeImpl implements BusinessObjectType {

  // Serialization support
  private static final long serialVersionUID = 1L;

  // The type value.
  private final String type;

  // The human readable name of the type.
  private final String name;

  /**
   * Constructs a business object type named by its value.
   *
   * @param type
   *          the type value
   *
   * @throws NullPointerException
   *           if type is null
   * @throws IllegalArgumentException
   *           if type is an empty string
   */
  public BusinessObjectTypeImpl(final String type) {

    this(type, type);
  }

  /**
   * Constructs a business object type with a human readable name.
   *
   * @param type
   *          the type value
   * @param name
   *          the human readable name of the type
   *
   * @throws NullPointerException
   *           if type or name is null
   * @throws IllegalArgumentException
   *           if type or name is an empty string
   */
  public BusinessObjectTypeImpl(final String type, final String name) {

    if (type.isEmpty() || name.isEmpty()) {
      throw new IllegalArgumentException("empty business object type");
    }
    this.type = type;
    this.name = name;
  }

  /**
   * Gets the type value.
   *
   * @return the type value
   */
  @Override
  public String get() {

    return type;
  }

  /**
   * Gets the human readable name of the type.
   *
   * @return the name of the type
   */
  @Override
  public String getTypeName() {

    return name;
  }

  /**
   * Two business object types are equal if they have the same value.
   *
   * @param other
   *          the object to compare with
   *
   * @return true if other is a business object type of the same value
   */
  @Override
  public boolean equals(final Object other) {

    return other instanceof BusinessObjectType
      && type.equals(((BusinessObjectType) other).get());
  }

  /**
   * Hash code of the type value.
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {

    return type.hashCode();
  }

  /**
   * The type value.
   *
   * @return the type value
   */
  @Override
  public String toString() {

    return type;
  }

}
