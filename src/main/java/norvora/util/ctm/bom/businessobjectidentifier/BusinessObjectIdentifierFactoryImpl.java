package norvora.util.ctm.bom.businessobjectidentifier;

import com.google.inject.Singleton;

/**
 * Implementation of the {@link BusinessObjectIdentifierFactory} interface.
 * <p>
 * A convenience static accessor method <tt>get</tt> is provided.
 */
@Singleton
public class BusinessObjectIdentifierFactoryImpl
  implements BusinessObjectIdentifierFactory {

  // Cached reference to the currently active instance.
  private static BusinessObjectIdentifierFactory stInstance =
    new BusinessObjectIdentifierFactoryImpl();

  /**
   * Gets the current implementation of this factory interface.
   *
   * @return the current implementation of this factory interface.
   */
  public static BusinessObjectIdentifierFactory get() {
    // The instance is created when the class loads and this class never reassigns it, so every
    // caller of get() shares one factory.
    return stInstance;
  }

  /**
   * Creates a new implementation specific {@link BusinessObjectIdentifier}
   * using the specified {@link BusinessObjectType} and {@link
   * BusinessObjectKey}.
   *
   * @param type
   *          the business object type
   * @param key
   *          the business object key
   *
   * @return the new business object identifier
   */
  @Override
  public BusinessObjectIdentifier
    createBusinessObjectIdentifier(BusinessObjectType type,
      BusinessObjectKey key) {
    // Type and key are passed on unchecked; a null shows up only later, when the identifier is
    // compared, hashed or printed.
    return new BusinessObjectIdentifierImpl(type, key);
  }

  /**
   * Creates a new implementation specific {@link BusinessObjectIdentifier}
   * using the specified {@link BusinessObjectType} and {@link
   * BusinessObjectKey} string representations.
   *
   * @param type
   *          the business object type string
   * @param key
   *          the business object key string
   *
   * @return the new business object identifier
   *
   * @throws NullPointerException
   *           if type or key is null
   * @throws IllegalArgumentException
   *           if type or key is an empty string
   */
  @Override
  public BusinessObjectIdentifier
    createBusinessObjectIdentifier(String type, String key) {
    // Java evaluates arguments left to right, so the type is built first; if both strings are
    // invalid, the exception comes from the type.
    return createBusinessObjectIdentifier(new BusinessObjectTypeImpl(type),
      new BusinessObjectKeyImpl(key));
  }

  /**
   * Creates a new implementation specific {@link BusinessObjectKey} from the
   * specified key string.
   *
   * @param key
   *          the business object key string
   *
   * @return the new business object key
   *
   * @throws NullPointerException
   *           if key is null
   * @throws IllegalArgumentException
   *           if key is an empty string
   */
  @Override
  public BusinessObjectKey createBusinessObjectKey(String key) {
    // Rejecting null or empty keys is left to the BusinessObjectKeyImpl constructor.
    return new BusinessObjectKeyImpl(key);
  }

  /**
   * Creates a new implementation specific {@link BusinessObjectType} from the
   * specified type string.
   *
   * @param type
   *          the business object type string
   *
   * @return the new business object type
   *
   * @throws NullPointerException
   *           if type is null
   * @throws IllegalArgumentException
   *           if type is an empty string
   */
  @Override
  public BusinessObjectType createBusinessObjectType(String type) {
    return new BusinessObjectTypeImpl(type);
  }

  /**
   * Creates a new implementation specific {@link BusinessObjectType} using the
   * specified type and name strings.
   *
   * @param type
   *          the business object type string
   * @param name
   *          the business object name string
   *
   * @return the new business object type
   *
   * @throws IllegalArgumentException
   *           if <tt>type</tt> or <tt>name</tt> is an empty string
   * @throws NullPointerException
   *           if <tt>type</tt> or <tt>name</tt> is <tt>null</tt>
   */
  @Override
  public BusinessObjectType createBusinessObjectType(String type, String name) {
    // Unlike the interface's description, this passes name straight to the constructor, so the
    // null and empty checks on name are up to BusinessObjectTypeImpl.
    return new BusinessObjectTypeImpl(type, name);
  }

}
