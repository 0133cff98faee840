package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * Reads the workflow error queue, which holds the workflow enactment and
 * activity messages that failed, and hands each one to the workflow error
 * method: the message type, the workflow process instance id and the activity
 * instance id (null for an enactment message).
 */
@MessageDriven(activationConfig = {
  @ActivationConfigProperty(propertyName = "destinationType",
    propertyValue = "javax.jms.Queue"),
  @ActivationConfigProperty(propertyName = "destinationLookup",
    propertyValue = JMSConstants.kJMSJNDIPrefix
      + JMSConstants.kWorkflowErrorQueueName) })
public class WorkflowErrorMDB extends NorvoraQueueMDB {

  /** Auto-generated serial version UID */
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getMessageHandler() {
    return JMSConstants.kWorkflowErrorHandlerMethod;
  }

  /**
   * Converts the message into the message type, the workflow process instance
   * id and the activity instance id.
   *
   * {@inheritDoc}
   */
  @Override
  protected Object[] convertMessageToParameters(Message message)
      throws AppException {
    try {
      final MapMessage mapMessage = (MapMessage) message;

      return new Object[] {
        message.getJMSType(),
        mapMessage.getString(JMSConstants.kWorkflowProcessInstanceIDProperty),
        mapMessage.itemExists(JMSConstants.kWorkflowActivityInstanceIDProperty)
            ? mapMessage.getString(
                JMSConstants.kWorkflowActivityInstanceIDProperty) : null };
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
    return JMSConstants.kWorkflowErrorQueueName;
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
