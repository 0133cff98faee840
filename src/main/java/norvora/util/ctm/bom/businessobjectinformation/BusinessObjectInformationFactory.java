package norvora.util.ctm.bom.businessobjectinformation;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;

/**
 * A factory for {@link BusinessObjectInformation} and
 * {@link HomePageParameter} instances.
 */
public interface BusinessObjectInformationFactory {

  /**
   * Creates a new instance.
   * 
   * @param name
   *          The name of this business object.
   * @param details
   *          Details of this business object.
   * @param businessObjectIdentifier
   *          The business object identification details of this business
   *          object.
   * @return A new (possibly cached) instance - never null.
   */
  BusinessObjectInformation createBusinessObjectInformation(String name,
      String details, BusinessObjectIdentifier businessObjectIdentifier);

  /**
   * Creates a new instance with no details.
   * 
   * @param name
   *          The name of this business object.
   * @param businessObjectIdentifier
   *          The business object identification details of this business
   *          object.
   * @return A new (possibly cached) instance - never null.
   */
  BusinessObjectInformation createBusinessObjectInformation(String name,
      BusinessObjectIdentifier businessObjectIdentifier);
  
  /**
   * Creates a new instance of {@link HomePageParameter}.
   * 
   * @param name
   *          The name of this parameter.
   * @param value
   *          The value of this parameter.
   * @return A new (possibly cached) instance - never null.
   */
  HomePageParameter createHomePageParameter(String name,
      String value);

}
