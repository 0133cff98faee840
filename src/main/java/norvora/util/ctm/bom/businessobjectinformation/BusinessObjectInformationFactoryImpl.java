package norvora.util.ctm.bom.businessobjectinformation;

import com.google.inject.Singleton;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;

/**
 * Factory for {@link BusinessObjectInformation} and
 * {@link HomePageParameter} instances.
 */
@Singleton
public class BusinessObjectInformationFactoryImpl
    implements BusinessObjectInformationFactory {

  // Instance
  private static BusinessObjectInformationFactory stInstance = new BusinessObjectInformationFactoryImpl();

  /**
   * @return The single instance of this factory - never null.
   */
  public static BusinessObjectInformationFactory get() {

    // Always the instance created when this class loads, whatever object any injector hands out.
    return stInstance;

  }

  /**
   * No caching: every call builds a new object, so callers must compare results with equals, not
   * ==.
   */
  @Override
  public BusinessObjectInformation createBusinessObjectInformation(
      String name, String details,
      BusinessObjectIdentifier businessObjectIdentifier) {

    // No cache at the present time
    return new BusinessObjectInformationImpl(name, details,
        businessObjectIdentifier);

  }

  /**
   * Details stay null in the result, so getDetails on it returns null.
   */
  @Override
  public BusinessObjectInformation createBusinessObjectInformation(
      String name,
      BusinessObjectIdentifier businessObjectIdentifier) {

    // No cache at the present time
    return new BusinessObjectInformationImpl(name, businessObjectIdentifier);

  }

  @Override
  public HomePageParameter createHomePageParameter(String name,
      String value) {

    // No cache at the present time
    return new HomePageParameterImpl(name, value);

  }

}
