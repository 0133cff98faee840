package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import org.w3c.dom.Document;

/**
 * The class should be implemented by Business Object Modules
 * that support checking whether a Business Object exists.
 *
 *
 */
public interface ExistenceBOM extends BusinessObjectModule {

  /**
   * Checks whether a Business Object exists corresponding to the
   * uniquely identified value of businessObjectIdentifier.
   *
   * @param businessObjectIdentifier
   *          Uniquely Identifies a Business Object.
   * @param businessObjectXML
   *          Passed XML to check for existence
   *
   * @return If a Business Object exists, returns true
   *         otherwise returns false.
   * @throws AppException
   *           If there is any problem during checking the existence,
   *           then an AppException is thrown.
   * @throws InformationalException
   *           If there is any problem during checking the existence,
   *           then an InformationalException is thrown.
   */
  boolean isBusinessObjectExist(
    BusinessObjectIdentifier businessObjectIdentifier,
    Document businessObjectXML) throws AppException, InformationalException;

}
