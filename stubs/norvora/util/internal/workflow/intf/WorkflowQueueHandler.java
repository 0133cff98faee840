// STAND-IN: this file stands in for the workflow engine of a larger product,
// whose queue handler the workflow enactment and error MDBs dispatch to
// (JMSConstants kWorkflowQueueHandlerClass). It only logs what it receives.
// Not part of the main jar.
package norvora.util.internal.workflow.intf;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

/**
 * Stand-in for the workflow queue handler: the methods that
 * WorkflowEnactmentMDB and WorkflowErrorMDB call through the Norvora server
 * (their names with "RMI" appended).
 */
@BizInterface(BizInterfaceType.FACADE)
public interface WorkflowQueueHandler {

  /**
   * Handles a workflow enactment message.
   *
   * @param processInstanceID The id of the workflow process instance.
   * @throws AppException If the enactment fails.
   * @throws InformationalException If the enactment fails.
   */
  void handleWorkflowEnactmentMessageRMI(long processInstanceID)
    throws AppException, InformationalException;

  /**
   * Handles a workflow enactment or activity message that failed.
   *
   * @param messageType The type of the message that failed.
   * @param processInstanceID The id of the workflow process instance.
   * @param activityInstanceID The id of the activity instance, null for an
   * enactment message.
   * @throws AppException If the error handling fails.
   * @throws InformationalException If the error handling fails.
   */
  void handleWorkflowErrorRMI(String messageType, String processInstanceID,
    String activityInstanceID) throws AppException, InformationalException;
}
