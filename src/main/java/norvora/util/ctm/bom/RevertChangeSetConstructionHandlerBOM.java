package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.util.Set;

import org.w3c.dom.Document;

/**
 * A BOM interface to construct the {@link BusinessObjectIdentifier}'s for
 * revert changeSet operation. Used to construct the business objects based on
 * the xml document parsed from the field data.
 */
public interface RevertChangeSetConstructionHandlerBOM
  extends BusinessObjectModule {

  /**
   * Implementations can return a custom set of business objects to revert.
   * </p>
   * When a changeSet is reverted, a refresh must be performed of:
   * <ul>
   * <li>All business objects that were added before the return after the
   * revert</li>
   * <li>All business objects that were modified before the revert</li>
   * </ul>
   * When elements are reverted implementations should return all business
   * objects that are affected by the revert operation. Business objects will be
   * moved from the revert-after set of BO changeSets to the revert-before set.
   * If their changeSet is empty, it will be deleted.
   * </p>
   * A ChangeSet is considered to be a revert from its data. If its data is
   * null, then the ChangeSet is not a revert and no business objects will be
   * returned.
   * </p>
   * 
   * @param id
   *          the business object identifier.
   * @param changeSetData
   *          The {@link org.w3c.dom.Document} where the changeSetData is going
   *          to be copied.
   * @return the identifiers of the affected business objects.
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  Set<BusinessObjectIdentifier>
    constructBusinessObjectIdentifiers(BusinessObjectIdentifier id,
      Document changeSetData)
      throws AppException, InformationalException;

}
