// STAND-IN: this file stands in for the deferred-processing engine of a larger
// product. It logs the parameters each call receives, with the deferred user
// of the transaction, and does nothing else. Not part of the main jar.
package norvora.util.internal.deferredprocessing.impl;

import norvora.util.internal.deferredprocessing.intf.DPQueueHandler;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

/**
 * Stand-in deferred processing queue handler: logs what it receives.
 */
public class DPQueueHandlerImpl implements DPQueueHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDPEnactmentMessageRMI(final String processName,
    final long processInstanceDataID) {

    Trace.kTopLevelLogger.info("DPQueueHandler.handleDPEnactmentMessage: "
      + "process " + processName + ", instance data " + processInstanceDataID
      + ", deferred user " + TransactionInfo.getDeferredUser());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDPErrorRMI(final String processName,
    final String processInstanceDataID, final String errorHandler) {

    Trace.kTopLevelLogger.info("DPQueueHandler.handleDPError: process "
      + processName + ", instance data " + processInstanceDataID
      + ", error handler " + errorHandler + ", deferred user "
      + TransactionInfo.getDeferredUser());
  }
}
