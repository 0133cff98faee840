// STAND-IN: this file stands in for the workflow engine of a larger product.
// It logs the parameters each call receives, with the deferred user of the
// transaction, and does nothing else. Not part of the main jar.
package norvora.util.internal.workflow.impl;

import norvora.util.internal.workflow.intf.WorkflowQueueHandler;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

/**
 * Stand-in workflow queue handler: logs what it receives.
 */
public class WorkflowQueueHandlerImpl implements WorkflowQueueHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleWorkflowEnactmentMessageRMI(final long processInstanceID) {

    Trace.kTopLevelLogger.info("WorkflowQueueHandler."
      + "handleWorkflowEnactmentMessage: process instance " + processInstanceID
      + ", deferred user " + TransactionInfo.getDeferredUser());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleWorkflowErrorRMI(final String messageType,
    final String processInstanceID, final String activityInstanceID) {

    Trace.kTopLevelLogger.info("WorkflowQueueHandler.handleWorkflowError: "
      + "message type " + messageType + ", process instance "
      + processInstanceID + ", activity instance " + activityInstanceID
      + ", deferred user " + TransactionInfo.getDeferredUser());
  }
}
