package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import org.w3c.dom.Document;

/**
 * BOM interface used to read and upsert a business object.
 */
public interface ReadAndUpsertBOM extends BusinessObjectModule {

  /**
   * Retrieves the business object content of a business object as an
   * XML {@link Document}.
   * <p>
   * No security filtering is performed by this method.
   * 
   * @param id
   *          Unique identifier of this business object.
   * @return Document representing the business object as xml.
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  Document
    convertBusinessObjectContentToXML(BusinessObjectIdentifier id)
    throws AppException, InformationalException;

  /**
   * Upserts ({@literal inserts or updates}) a business objects content using a
   * DOM {@link Document}. This method can be invoked when cloning a business
   * object from one environment to another.
   * 
   * @param id
   *          Unique identifier of this business object.
   * @param businessObjectData
   *          Document representing the business objects data.
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  public void upsert(BusinessObjectIdentifier id, Document businessObjectData)
    throws AppException, InformationalException;

}
