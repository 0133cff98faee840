package norvora.util.connectors.webservice;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.deployment.wsdd.providers.WSDDJavaEJBProvider;

/**
 *
 * This class specified in the deployment descriptor of the Workflow deployment
 * descriptor file provides the glue for hooking the custom provider
 * NorvoraWorkflowMsgProvider into the AXIS web service framework, and ensuring
 * that it is instantiated and used to service incoming requests to
 * "http://localhost:9443/axis/servicesNorvoraWorkflowMsg/NorvoraWorkflowMsg"
 * Inherits the content from WSDDJavaEJBProvider.
 *
 */
public class NorvoraWorkflowMsgProviderFactory extends WSDDJavaEJBProvider {

  /**
   * The registered name of the provider.
   */
  private static final String kRegisteredName = "NorvoraWorkflowMsgProvider";

  /**
   * Public Constructor.
   */
  public NorvoraWorkflowMsgProviderFactory() {

  }

  /**
   * gets the name of the provider.
   *
   * @return kRegisteredName
   */
  @Override
  public String getName() {

    // Must match the provider name the workflow deployment descriptor uses to pick this factory.
    return kRegisteredName;

  }

  /**
   * The method hooking the provider instance of the custom provider into the
   * AXIS framework.
   *
   * @param service the service description
   * @param registry the contextual information about the engine
   * @return the custom provider instance.
   */
  @Override
  public Handler newProviderInstance(WSDDService service,
    EngineConfiguration registry) throws Exception {

    // Returns a new provider each time; service and registry are not read here. Its WSDL changes
    // apply only when the message context property isNorvoraWorkflow is "true".
    return new NorvoraWorkflowMsgProvider();

  }
}
