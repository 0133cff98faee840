package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import org.w3c.dom.Document;

/**
 * An interface which defines pre commit changes performed to the business
 * object on insert, update or delete. This can be used to update other business
 * objects which are impacted by the changes in this business object. Sub-classes
 * of this interface will be invoked at the following: 1. On Modify 2. On Delete
 * 3. On Restore
 */
public interface PreCommitActionBOM extends BusinessObjectModule {

  /**
   * Invoked pre transaction commit of any business object creation/updation.
   * Changes can be made here to another BO that needs to be saved along with
   * the prevailing BO. Please note that create BO fails if this pre commit
   * updates another BO and the other BO's primary keys depend on the prevailing
   * BO.
   * 
   * @param identifier
   *          Unique identifier of this business object.
   * @param changeSetId
   *          the identifier of the change set, which contains
   *          information on the user and transaction timestamp
   * @param xmlData
   *          business object XML
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  void preCommit(BusinessObjectIdentifier identifier, String changeSetId,
    Document xmlData) throws AppException, InformationalException;
}
