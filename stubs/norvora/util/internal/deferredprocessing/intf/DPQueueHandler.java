// STAND-IN: this file stands in for the deferred-processing engine of a larger
// product, whose queue handler the DP MDBs dispatch to (JMSConstants
// kDPQueueHandlerClass). It only logs what it receives. Not part of the main jar.
package norvora.util.internal.deferredprocessing.intf;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

/**
 * Stand-in for the deferred processing queue handler: the methods that
 * DPEnactmentMDB and DPErrorMDB call through the Norvora server (their names
 * with "RMI" appended).
 */
@BizInterface(BizInterfaceType.FACADE)
public interface DPQueueHandler {

  /**
   * Handles a deferred processing enactment message.
   *
   * @param processName The name of the deferred process.
   * @param processInstanceDataID The id of the process instance data.
   * @throws AppException If the enactment fails.
   * @throws InformationalException If the enactment fails.
   */
  void handleDPEnactmentMessageRMI(String processName,
    long processInstanceDataID) throws AppException, InformationalException;

  /**
   * Handles a deferred processing enactment message that failed.
   *
   * @param processName The name of the deferred process.
   * @param processInstanceDataID The id of the process instance data.
   * @param errorHandler The error handler named in the message, or null.
   * @throws AppException If the error handling fails.
   * @throws InformationalException If the error handling fails.
   */
  void handleDPErrorRMI(String processName, String processInstanceDataID,
    String errorHandler) throws AppException, InformationalException;
}
