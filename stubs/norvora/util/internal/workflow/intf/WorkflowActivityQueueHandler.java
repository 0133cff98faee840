// STAND-IN: this file stands in for the workflow engine of a larger product,
// whose activity queue handler the workflow activity MDB dispatches to
// (JMSConstants kActivityExecutionHandlerClass). It only logs what it
// receives. Not part of the main jar.
package norvora.util.internal.workflow.intf;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

/**
 * Stand-in for the workflow activity queue handler: the method that
 * WorkflowActivityMDB calls through the Norvora server (its name with "RMI"
 * appended).
 */
@BizInterface(BizInterfaceType.FACADE)
public interface WorkflowActivityQueueHandler {

  /**
   * Handles an activity execution message.
   *
   * @param processInstanceID The id of the workflow process instance.
   * @param activityInstanceID The id of the activity instance.
   * @throws AppException If the activity fails.
   * @throws InformationalException If the activity fails.
   */
  void handleActivityMessageRMI(long processInstanceID,
    long activityInstanceID) throws AppException, InformationalException;
}
