/*
 * Holds one name/value parameter that never changes after construction. Equality accepts any
 * HomePageParameter with the same name and value. The hash code comes from a "name=value" string
 * that is built on first use and cached in a transient field, so it is rebuilt after
 * deserialization.
 */
package norvora.util.ctm.bom.businessobjectinformation;

/**
 * Implementation of {@link HomePageParameter}.
 */
public class HomePageParameterImpl implements HomePageParameter {

  /**
   * The serialVersionUID.
   */
  private static final long serialVersionUID = 1L;

  // Fields
  private final String parameterName;

  private final String parameterValue;

  /**
   * Null until toString first runs; transient, so it is not serialized.
   */
  private transient String stringRep;

  // Constructors
  /**
   * Constructor.
   * 
   * @param nameStr
   *          The name of this parameter.
   * @param valueStr
   *          The value of this parameter.
   */
  public HomePageParameterImpl(String nameStr, String valueStr) {

    this.parameterName = nameStr;
    this.parameterValue = valueStr;

  }

  // Implementation
  @Override
  public String getName() {

    return this.parameterName;

  }

  @Override
  public String getValue() {

    return this.parameterValue;

  }

  @Override
  public boolean equals(final Object other) {

    if (other == this) {
      return true;
    }
    if (null == other) {
      return false;
    }
    // Any HomePageParameter implementation can compare equal, not only this class.
    if (!(other instanceof HomePageParameter)) {
      return false;
    }

    final HomePageParameter otherParameter = (HomePageParameter) other;
    // A null name or value on this instance throws NullPointerException here.
    return getName().equals(otherParameter.getName())
        && getValue().equals(otherParameter.getValue());

  }

  @Override
  public int hashCode() {

    // For example, "id" and "7" hash as "id=7", so equal parameters share a hash.
    return this.toString().hashCode();

  }

  @Override
  public String toString() {

    if (null == this.stringRep) {
      final String nameStr = getName().toString();
      final String valueStr = getValue().toString();
      // Capacity is the name length plus the value length plus one for "=", for example 2 + 1 + 1
      // = 4 for "id=7".
      final StringBuilder builder = new StringBuilder(
          nameStr.length() + valueStr.length() + 1);
      builder.append(nameStr).append("=").append(valueStr);
      this.stringRep = builder.toString();
    }
    return this.stringRep;

  }

}
