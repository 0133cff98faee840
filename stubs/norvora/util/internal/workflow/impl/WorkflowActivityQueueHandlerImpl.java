// STAND-IN: this file stands in for the workflow engine of a larger product.
// It logs the parameters each call receives, with the deferred user of the
// transaction, and does nothing else. Not part of the main jar.
package norvora.util.internal.workflow.impl;

import norvora.util.internal.workflow.intf.WorkflowActivityQueueHandler;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

/**
 * Stand-in workflow activity queue handler: logs what it receives.
 */
public class WorkflowActivityQueueHandlerImpl
  implements WorkflowActivityQueueHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleActivityMessageRMI(final long processInstanceID,
    final long activityInstanceID) {

    Trace.kTopLevelLogger.info("WorkflowActivityQueueHandler."
      + "handleActivityMessage: process instance " + processInstanceID
      + ", activity instance " + activityInstanceID + ", deferred user "
      + TransactionInfo.getDeferredUser());
  }
}
