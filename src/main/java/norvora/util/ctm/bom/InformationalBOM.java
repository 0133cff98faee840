package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.ctm.bom.businessobjectinformation.BusinessObjectInformation;
import norvora.util.ctm.bom.businessobjectinformation.HomePageParameter;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.util.List;
import java.util.Set;

/**
 * The class should be implemented by Business Object Modules
 * that support the 'InformationalBOM' operation.
 *
 *
 */
public interface InformationalBOM extends BusinessObjectModule {

  /**
   * Gets the Home Page information for this Business Object Module.
   *
   * @return The Home Page information for this Business Object Module.
   *
   */
  String getHomePage();

  /**
   * Gets the Home Page Parameter information for the
   * Unique Business Object Identifier.
   *
   * @param businessObjectIdentifier
   *          Uniquely identifies a business object.
   * @return The Home Page Parameters linked with this Business Object.
   * @throws AppException
   *           If there is any problem while retrieving information for
   *           the uniquely identified business object, then an AppException is
   *           thrown.
   * @throws InformationalException
   *           If there is any problem while retrieving information
   *           for the uniquely identified business object, then an
   *           InformationalException is thrown.
   */
  Set<HomePageParameter> getHomePageParameters(
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException;

  /**
   * Gets the information for all Business objects.
   *
   * @return The information for all Business objects.
   */
  List<BusinessObjectInformation> getAllBusinessObjectInformation()
    throws AppException, InformationalException;

  /**
   * Gets the information for a uniquely identified Business Object.
   *
   * @param businessObjectIdentifier
   *          The uniquely identified Business Object.
   *
   * @return The information for a uniquely identified Business Object.
   */
  BusinessObjectInformation getBusinessObjectInformation(
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException;

}
