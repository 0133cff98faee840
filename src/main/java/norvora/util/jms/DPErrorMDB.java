package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Reads the deferred processing error queue, which holds the enactment
 * messages that failed, and hands each one to the error method of the deferred
 * processing queue handler: the process name, the process instance data id and
 * the error handler named in the message (or null).
 */
@MessageDriven(activationConfig = {
  @ActivationConfigProperty(propertyName = "destinationType",
    propertyValue = "javax.jms.Queue"),
  @ActivationConfigProperty(propertyName = "destinationLookup",
    propertyValue = JMSConstants.kJMSJNDIPrefix
      + JMSConstants.kDPErrorQueueName) })
public class DPErrorMDB extends NorvoraQueueMDB {

  /** Auto-generated serial version UID */
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getMessageHandler() {
    return JMSConstants.kDPErrorHandlerMethod;
  }

  /**
   * Converts the message into the process name, the process instance data id
   * and the error handler.
   *
   * {@inheritDoc}
   */
  @Override
  protected Object[] convertMessageToParameters(Message message)
      throws AppException {
    try {
      final MapMessage mapMessage = (MapMessage) message;

      return new Object[] {
        mapMessage.getString(JMSConstants.kDPProcessNameProperty),
        mapMessage.getString(JMSConstants.kDPProcessInstanceDataIDProperty),
        mapMessage.itemExists(JMSConstants.kErrorHandler)
            ? mapMessage.getString(JMSConstants.kErrorHandler) : null };
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    } catch (final RuntimeException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getDestinationName() {
    return JMSConstants.kDPErrorQueueName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isErrorDestination() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getErrorDestinationName() {
    return JMSConstants.kDeadMessageQueueName;
  }
}
