package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Reads the workflow activity queue and hands each message to the activity
 * execution handler: the workflow process instance id and the activity
 * instance id.
 */
@MessageDriven(activationConfig = {
  @ActivationConfigProperty(propertyName = "destinationType",
    propertyValue = "javax.jms.Queue"),
  @ActivationConfigProperty(propertyName = "destinationLookup",
    propertyValue = JMSConstants.kJMSJNDIPrefix
      + JMSConstants.kActivityQueueName) })
public class WorkflowActivityMDB extends NorvoraQueueMDB {

  /** Auto-generated serial version UID */
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getMessageHandler() {
    return JMSConstants.kActivityExecutionHandlerMethod;
  }

  /**
   * Converts the message into the workflow process instance id and the
   * activity instance id.
   *
   * {@inheritDoc}
   */
  @Override
  protected Object[] convertMessageToParameters(Message message)
      throws AppException {
    try {
      final MapMessage mapMessage = (MapMessage) message;

      return new Object[] {
        Long.valueOf(mapMessage.getString(
            JMSConstants.kWorkflowProcessInstanceIDProperty)),
        Long.valueOf(mapMessage.getString(
            JMSConstants.kWorkflowActivityInstanceIDProperty)) };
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
    return JMSConstants.kActivityQueueName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isErrorDestination() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getErrorDestinationName() {
    return JMSConstants.kWorkflowErrorQueueName;
  }
}
