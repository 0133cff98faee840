package norvora.util.ctm.bom.businessobjectinformation;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;

import org.w3c.dom.Document;

/**
 * Each instance provides all the data necessary to perform a particular
 * action on a particular business object.
 */
public interface BusinessObjectActionData {

  /**
   * @return The business object identification details of this business
   * object.
   */
  BusinessObjectIdentifier getBusinessObjectIdentifier();

  /**
   * @return The action to be performed (case-sensitive string).
   */
  String getAction();

  /**
   * @return A DOM representation (if any) of the business object to be acted
   *         upon.
   */
  Document getBusinessObjectDocument();

}
