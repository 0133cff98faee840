package norvora.util.ctm.bom.businessobjectinformation;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;

import java.io.Serializable;

/**
 * Each instance represents descriptive information about a business 
 * object.
 */
public interface BusinessObjectInformation extends Serializable {

  /**
   * @return The name of this business object/object subtype.
   */
  String getName();

  /**
   * @return Details of this business object.
   */
  String getDetails();

  /**
   * @return The business object identification details of this business
   * object.
   */
  BusinessObjectIdentifier getBusinessObjectIdentifier();

}
