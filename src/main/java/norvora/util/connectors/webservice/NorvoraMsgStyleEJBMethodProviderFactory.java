package norvora.util.connectors.webservice;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.deployment.wsdd.providers.WSDDJavaEJBProvider;

/**
 *
 * This class is specified in the deployment descriptor to provide the glue for
 * hooking the custom provider NorvoraMsgStyleEJBMethodProvider into the AXIS web
 * service framework, and ensuring that it is instantiated and used to service
 * incoming requests to
 * "http://localhost:9443/axis/servicesNorvoraEJBGeneralInvocation/NorvoraMsgStyleEJBMethod"
 *
 */
public class NorvoraMsgStyleEJBMethodProviderFactory extends WSDDJavaEJBProvider {

  /**
   * Registered Name
   */
  private static final String kRegisteredName = "NorvoraMsgStyleEJBMethodProvider";

  /**
   * Returns the name of this Factory
   *
   * @return String kRegisteredName
   */
  @Override
  public String getName() {

    // Must match the provider name the deployment descriptor uses to pick this factory.
    return kRegisteredName;

  }

  /**
   * Returns a new instance of the NorvoraMsgStyleEJBMethodProvider.
   *
   * @param service the service description
   * @param registry the engine configuration
   * @return the new provider instance
   */
  @Override
  public Handler newProviderInstance(WSDDService service,
    EngineConfiguration registry) throws Exception {

    // Returns a new provider each time; neither the service description nor the registry is read
    // here.
    return new NorvoraMsgStyleEJBMethodProvider();

  }
}
