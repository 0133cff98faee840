package norvora.util.ctm.bom.businessobjectinformation;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;

/**
 * Implementation of {@link BusinessObjectInformation}.
 */
public class BusinessObjectInformationImpl
    implements BusinessObjectInformation {

  /**
   * The serialVersionUID.
   */
  private static final long serialVersionUID = 1L;
  
  // Fields
  private final String name;

  /**
   * Not final because the constructor without details leaves it unassigned, which Java forbids for
   * a final field.
   */
  private String details;

  private final BusinessObjectIdentifier businessObjectIdentifier;

  // Constructors
  /**
   * Constructor.
   * 
   * @param name
   *          The name of this business object.
   * @param details
   *          Details of this business object.
   * @param businessObjectIdentifier
   *          The business object identification details of this business
   *          object.
   */
  protected BusinessObjectInformationImpl(final String name,
      final String details,
      final BusinessObjectIdentifier businessObjectIdentifier) {

    this.name = name;
    this.details = details;
    this.businessObjectIdentifier = businessObjectIdentifier;

  }

  /**
   * Constructor with no details.
   * 
   * @param name
   *          The name of this business object.
   * @param businessObjectIdentifier
   *          The business object identification details of this business
   *          object.
   */
  protected BusinessObjectInformationImpl(final String name,
      final BusinessObjectIdentifier businessObjectIdentifier) {

    // Details remain null here, so getDetails returns null for objects built this way.
    this.name = name;
    this.businessObjectIdentifier = businessObjectIdentifier;

  }

  // Implementation
  @Override
  public String getName() {

    return this.name;

  }

  @Override
  public String getDetails() {

    return this.details;

  }

  @Override
  public BusinessObjectIdentifier getBusinessObjectIdentifier() {

    return this.businessObjectIdentifier;

  }

  /**
   * Equality, hashing and toString use only the identifier: objects with different names or
   * details but equal identifiers are equal.
   */
  @Override
  public boolean equals(final Object other) {

    if (other == this) {
      return true;
    }
    if (null == other) {
      return false;
    }
    // Only this class qualifies; other BusinessObjectInformation implementations are never equal
    // to it.
    if (!(other instanceof BusinessObjectInformationImpl)) {
      return false;
    }

    final BusinessObjectInformationImpl otherInformation = (BusinessObjectInformationImpl) other;
    return getBusinessObjectIdentifier()
        .equals(otherInformation.getBusinessObjectIdentifier());

  }

  @Override
  public int hashCode() {

    return getBusinessObjectIdentifier().hashCode();

  }

  @Override
  public String toString() {

    return getBusinessObjectIdentifier().toString();

  }

}
