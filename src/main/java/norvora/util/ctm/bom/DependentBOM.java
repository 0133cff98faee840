package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.util.Set;

/**
 * The class should be implemented by Business Objects
 * that are dependent on other Business Objects.
 *
 *
 */
public interface DependentBOM extends BusinessObjectModule {

  /**
   * Gets the uniquely identified DependentBusinessObjectIdentifiers
   * corresponding to the passed businessObjectIdentifier.
   *
   * @param businessObjectIdentifier
   *          Uniquely identifies a business object.
   *
   * @return All the dependent business object identifiers.
   *
   * @throws AppException
   *           If there is any problem while retrieving the dependent
   *           identifiers, then an AppException is thrown.
   * @throws InformationalException
   *           If there is any problem while retrieving the dependent
   *           identifiers, then an InformationalException is thrown.
   */
  Set<BusinessObjectIdentifier> getDependentBusinessObjectIdentifiers(
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException;

}
