package norvora.util.ctm.bom.businessobjectidentifier;

/**
 * Implementation of the {@link BusinessObjectIdentifier} interface.
 */
public class BusinessObjectIdentifierImpl implements BusinessObjectIdentifier {

  // Serialization support
  private static final long serialVersionUID = 1L;

  // The business object type.
  private final BusinessObjectType type;

  // The business object key.
  private final BusinessObjectKey key;

  /**
   * A cached/latched string representation of this business object identifier.
   * <p>
   * This state member is set only the first time method {@link #toString}
   * is called to calculate and return the string representation.
   */
  private transient String stringRep;

  /**
   * Constructs a new implementation of {@link BusinessObjectIdentifier}
   * using the specified {@link BusinessObjectType} and {@link BusinessObjectKey}.
   *
   * @param type
   *          the business object type
   * @param key
   *          the business object key
   */
  public BusinessObjectIdentifierImpl(BusinessObjectType type,
    BusinessObjectKey key) {

    // No validation or copying here; a null type or key makes equals, hashCode and toString throw
    // NullPointerException.
    this.type = type;
    this.key = key;
  }

  /**
   * Gets the {@link BusinessObjectType}
   *
   * @return the business object type
   */
  @Override
  public BusinessObjectType getBusinessObjectType() {

    return type;
  }

  /**
   * Gets the {@link BusinessObjectKey}
   *
   * @return the business object key
   */
  @Override
  public BusinessObjectKey getBusinessObjectKey() {

    return key;
  }

  /**
   * Returns whether this business object identifier is equal to the specified
   * object. Two business object identifier are equal if and only if they
   * have the same type and key. In the case the specified object isn't a
   * {@link BusinessObjectIdentifier} instance then this method returns false.
   *
   * @param other
   *          the object to compare this business object identifier to
   *
   * @return true if the specified object is the same as this business object
   *         identifier, otherwise false.
   */
  @Override
  public boolean equals(Object other) {

    if (other == this) {

      return true;
    }

    if (null == other) {
      return false;
    }

    // Any BusinessObjectIdentifier implementation can be equal to this one, because comparison
    // goes through the interface getters.
    if (!(other instanceof BusinessObjectIdentifier)) {

      return false;
    }

    BusinessObjectIdentifier otherBizObjId =
      (BusinessObjectIdentifier) other;

    return this.getBusinessObjectType().equals(
      otherBizObjId.getBusinessObjectType())
      && this.getBusinessObjectKey().equals(
        otherBizObjId.getBusinessObjectKey());
  }

  /**
   * Hash code value for this business object identifier.
   *
   * @return the hash code value for this business object identifier
   */
  @Override
  public int hashCode() {
    // The hash comes from the "type/key" text while equals compares type and key objects, so the
    // two agree only while equal types and keys also print equal text.
    return toString().hashCode();
  }

  /**
   * String representation of this business object identifier.
   * A business object identifier is represented by a string composed of the
   * string representation of the business object type and business object key.
   * The string representation of the business object type and business object
   * key are separated by a slash ('/').
   * <p>
   * e.g. <tt>CourseMembership/5</tt>
   * <p>
   * The string representation is generated on the first call. Subsequent
   * calls will return the same generated string representation.
   *
   * @return this business object identifier in a string representation
   */
  @Override
  public String toString() {

    // stringRep is transient, so after deserialization it is null and is rebuilt on the first
    // call. Once built it never changes, even if the type or key would later print differently.
    if (null == stringRep) {

      String typeStr = getBusinessObjectType().toString();
      String keyStr = getBusinessObjectKey().toString();

      // The capacity is the exact length of the result, e.g. "CourseMembership" (16) + "5" (1) +
      // the slash (1) = 18 characters.
      StringBuilder builder =
        new StringBuilder(typeStr.length() + keyStr.length() + 1);

      builder.append(typeStr).append("/").append(keyStr);

      stringRep = builder.toString();
    }

    return stringRep;
  }

}
