package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectType;

/**
 * This class is an abstract implementation of the {@code BusinessObjectModule}
 * interface.
 *
 */
public abstract class BusinessObjectModuleImpl implements BusinessObjectModule {

  private final int offset;
  private final BusinessObjectType boType;
  private final String name;

  /**
   * Cached result of toString. It stays valid because type, offset and name are final. It is
   * transient, so it is rebuilt on first use after deserialization.
   */
  private transient String stringRep;

  /**
   * Constructs the {@code BusinessObjectModule} with the given type and offset
   * values. The name will default to a blank value.
   *
   * @param boType
   *          The type of this Business Object Module.
   * @param offset
   *          The offset of this Business Object Module.
   */
  protected BusinessObjectModuleImpl(BusinessObjectType boType, int offset) {
    this.offset = offset;
    this.boType = boType;
    // An empty name is left out of toString; the name must not be null, since toString and equals
    // call methods on it.
    this.name = "";
  }

  /**
   * Constructs the {@code BusinessObjectModule} with the given type, offset and
   * name values.
   *
   * @param boType
   *          The type of this Business Object Module.
   * @param offset
   *          The offset of this Business Object Module.
   * @param name
   *          The name of this Business Object Module.
   */
  protected BusinessObjectModuleImpl(BusinessObjectType boType, int offset,
    String name) {
    this.offset = offset;
    this.boType = boType;
    this.name = name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BusinessObjectType getType() {
    return boType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOffset() {
    return offset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {

    if (other == this) {
      return true;
    }

    if (null == other) {
      return false;
    }

    if (!(other instanceof BusinessObjectModule)) {
      return false;
    }

    // Any BusinessObjectModule with the same type, offset and name is equal, not only this class.
    return getType().equals(((BusinessObjectModule) other).getType())
      && getOffset() == ((BusinessObjectModule) other).getOffset()
      && getName().equals(((BusinessObjectModule) other).getName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Hash of the cached string, so objects of this class with equal type, offset and name produce
    // the same hash.
    return toString().hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    // For a type printing as T with offset 3 this builds "T/3", or "T/3/N" when the name is N. A
    // negative offset prints with its minus sign.
    if (null == stringRep) {
      String typeStr = getType().toString();
      String offsetStr = "" + getOffset();

      StringBuilder builder =
        new StringBuilder(typeStr.length() + offsetStr.length()
          + name.length() + 1);

      builder.append(typeStr).append("/").append(offsetStr);

      if (!"".equals(name)) {
        builder.append("/").append(name);
      }

      stringRep = builder.toString();
    }
    return stringRep;
  }

}
