package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import org.w3c.dom.Document;

/**
 * An interface which defines post commit changes performed to the business
 * object on insert, update or delete. Sub-classes of this interface must be
 * registered against a business object to perform actions post commit on it.
 * <p>
 * All registered businessobject's {@linkplain PostCommitActionBOM post commit
 * action} will be invoked after the commit.
 * </p>
 */
public interface PostCommitActionBOM extends BusinessObjectModule {

  /**
   * Invoked post transaction commit of any business object creation/updation.
   * 
   * @param identifier
   *          contains the information related to business object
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
  void postCommit(BusinessObjectIdentifier identifier, String changeSetId,
    Document xmlData) throws AppException, InformationalException;
}
