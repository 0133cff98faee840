package norvora.util.ctm.bom.businessobjectidentifier;

/**
 * A factory interface for creating instances of {@link BusinessObjectType}
 * etc.
 */
public interface BusinessObjectIdentifierFactory {

  /**
   * Creates a new {@link BusinessObjectType} from the specified type string.
   * <p>
   * Where no business object name is available, the <tt>type</tt> string will
   * be looked up to see if there is an associated business object name.
   *
   * @param type
   *          the type string
   *
   * @return the new business object type
   *
   * @throws IllegalArgumentException
   *           if type is an empty string or null
   */
  public BusinessObjectType createBusinessObjectType(String type);

  /**
   * Creates a new {@link BusinessObjectType} using the specified type and name
   * strings.
   *
   * @param type
   *          the type string
   * @param name
   *          the name string.
   *          If <tt>name</tt> is <tt>null</tt> then <tt>type</tt> is
   *          consulted to get the actual name.
   *          If that isn't available, <tt>type</tt> is used for the name.
   *
   * @return the new business object type
   */
  public BusinessObjectType createBusinessObjectType(String type, String name);

  /**
   * Creates a new {@link BusinessObjectKey} from the specified key string.
   *
   * @param key
   *          the business object key string
   *
   * @return the new business object key
   *
   * @throws IllegalArgumentException
   *           if key is an empty string or null
   */
  public BusinessObjectKey createBusinessObjectKey(String key);

  /**
   * Creates a new {@link BusinessObjectIdentifier} using the specified {@link
   * BusinessObjectType} and {@link BusinessObjectKey}.
   *
   * @param type
   *          the business object type
   * @param key
   *          the business object key
   *
   * @return the new business object identifier
   */
  public BusinessObjectIdentifier
    createBusinessObjectIdentifier(BusinessObjectType type,
      BusinessObjectKey key);

  /**
   * Creates a new {@link BusinessObjectIdentifier} using the specified {@link
   * BusinessObjectType} and {@link BusinessObjectKey} string representations.
   *
   * @param type
   *          the business object type string
   * @param key
   *          the business object key string
   *
   * @return the new business object identifier
   *
   * @throws IllegalArgumentException
   *           if type or key is an empty string or null
   */
  public BusinessObjectIdentifier createBusinessObjectIdentifier(String type,
    String key);
}
