package norvora.util.connectors.webservice;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.deployment.wsdd.providers.WSDDJavaEJBProvider;

/**
 *
 * This class is specified in the deployment descriptor to provide the glue for
 * hooking the custom provider NorvoraEJBMethodProvider into the AXIS web service
 * framework, and ensuring that it is instantiated and used to service
 * incoming requests to
 * "http://localhost:9443/axis/servicesNorvoraEJBMethod/EJBMethod"
 *
 */
public class NorvoraEJBMethodProviderFactory extends WSDDJavaEJBProvider {

  /**
   * Name
   */
  private static final String kRegisteredName = "NorvoraEJBMethodProvider";

  /**
   * Returns the name of the this Factory
   *
   * @return String kRegisteredName
   */
  @Override
  public String getName() {

    // The deployment descriptor selects this factory by this name, so it must match the provider
    // name written there.
    return kRegisteredName;
  }

  /**
   * Returns a new instance of the NorvoraEJBMethodProvider.
   *
   * @param service the service description
   * @param registry the engine configuration
   * @return the new provider instance
   */
  @Override
  public Handler newProviderInstance(WSDDService service,
    EngineConfiguration registry) throws Exception {

    // Returns a fresh provider each time without consulting service or registry; the provider
    // reads service options itself when a call is invoked.
    return new NorvoraEJBMethodProvider();

  }
}
