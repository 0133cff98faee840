package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import org.w3c.dom.Document;

/**
 * The class should be implemented by Business Object Modules
 * that support the delete operation.
 *
 *
 */
public interface DeleteBOM extends BusinessObjectModule {

  /**
   * Deletes both the BusinessObject and its SubObjects corresponding to
   * The Uniquely identified {@code BusinessObjectIdentifier} and the
   * corresponding {@code BusinessObjectXML} to be deleted.
   *
   * @param businessObjectIdentifier
   *          The Uniquely Identified BusinessObjectIdentifier
   * @param businessObjectXML
   *          The Business Object XML to be deleted.
   *
   * @throws AppException
   *           If there is any problem during deleting this Business Object
   *           or any SubObject to it, then an AppException is thrown.
   * @throws InformationalException
   *           If there is any problem during deleting this Business Object
   *           or any SubObject to it, then an InformationalException is thrown.
   */
  void delete(BusinessObjectIdentifier businessObjectIdentifier,
    Document businessObjectXML) throws AppException, InformationalException;

}
