package norvora.util.jms.jmslite;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.jms.jmslite.dataaccess.JMSLiteDataAccess;
import norvora.util.jms.jmslite.dataaccess.JMSLiteDataAccessFactory;
import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.message.MessageUtil;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.UniqueID;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * An implementation of the MessageProducer interface for JMS Lite.
 */
public class JMSLiteMessageProducer implements MessageProducer {

  /**
   * Destination for message
   */
  private final Destination destination;

  /**
   * Message delivery mode
   */
  private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;

  /**
   * Should message ID be disabled or not
   */
  private boolean disableMessageID = false;

  /**
   * Should message timestamp be disabled or not
   */
  private boolean disableMessageTimestamp = false;

  /**
   * Message priority
   */
  private int priority = 0;

  /**
   * Message time to live
   */
  private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

  // ___________________________________________________________________________
  /**
   * Creates a new {@link JMSLiteMessageProducer} for a given destination.
   * 
   * @param destination
   *          The destination the producer will publish to
   */
  protected JMSLiteMessageProducer(Destination destination) {

    // The destination is fixed per producer. Every send through the supported overloads goes to
    // it.
    this.destination = destination;
  }

  // ___________________________________________________________________________
  /**
   * Sends a message with the specified parameters (Does not use the producers
   * specified values for delivery mode, priority and time to live)
   * 
   * @param message
   *          - The {@link JMSLiteMessage} to be sent
   * @param deliveryMode
   *          - The delivery mode
   * @param priority
   *          - Priority of message
   * @param timeToLive
   *          - Time to live for message
   * @throws JMSException
   */
  public void send(Message message, int deliveryMode, int priority,
    long timeToLive) throws JMSException {

    // Generate the unique ID
    long messageID;
    // The ID is taken before any header is set. If the sequence fails, nothing has been changed on
    // the message except what earlier sends left there.
    try {
      // The cast means only JMSLiteMessage instances can be sent. The ID is written into the
      // message's own DTO, so it is still there when that DTO is inserted below.
      messageID = UniqueID.nextUniqueID("JMSLITE");
      ((JMSLiteMessage) message).getMessageDtls().liteMessageID = messageID;

    } catch (AppException e) {
      // The AppException text becomes the single argument merged into the logged error text.
      List<String> args = new ArrayList<String>(1);
      args.add(e.getMessage());
      String exceptionMessage =
        MessageUtil.mergeTextAndArguments(
          INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_SETTING_MESSAGE_ID.toString(),
          args);
      throw new JMSException(exceptionMessage);
    }

    // These arguments override the producer's own settings. send(Message) supplies the producer
    // fields instead.
    message.setJMSDeliveryMode(deliveryMode);
    message.setJMSPriority(priority);
    // JMSLiteMessage stores 0 here whatever timeToLive is passed.
    message.setJMSExpiration(timeToLive);

    // Set JMS headers
    message.setJMSDestination(this.destination);
    // With timestamps disabled the stored timestamp is 0, not absent.
    message.setJMSTimestamp(
      (disableMessageTimestamp ? 0 : System.currentTimeMillis()));
    // For example, sequence value 42 gives "ID:42". With IDs disabled the header is null, but
    // liteMessageID is still set from the sequence.
    message.setJMSMessageID(
      (disableMessageID ? null : "ID:" + String.valueOf(messageID)));

    // Send
    // Get the data access layer
    JMSLiteDataAccess dataAccess = JMSLiteDataAccessFactory.newInstance();

    // Fetched after all headers are set. getMessageDtls re-serialises the properties at this
    // point, so property changes made before send are included.
    JMSLiteMessageDtls messageDtls =
      ((JMSLiteMessage) message).getMessageDtls();

    // Flag messages sent from a batch transaction
    if (TransactionInfo.getTransactionType().equals(
      TransactionInfo.TransactionType.kBatch)) {
      // The flag is only ever set here, never cleared, so a DTO reused from a batch send keeps it.
      messageDtls.dbToJmsIndicator = true;
    }

    // The insert is the only persisting step. On failure the message keeps the headers and ID
    // already assigned above.
    try {
      // Insert the Jms Message to the DB
      dataAccess.insert(messageDtls);
    } catch (AppException e) {
      // Both exception types are wrapped with the original as cause, so the underlying error stays
      // available to callers.
      JMSException jmse = new JMSException(e.toString());
      jmse.initCause(e);
      throw jmse;
    } catch (InformationalException e) {
      JMSException jmse = new JMSException(e.toString());
      jmse.initCause(e);
      throw jmse;
    }
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#send(javax.jms.Message)
   */
  public void send(Message message) throws JMSException {

    // Uses the producer's defaults: priority 0 unless set, plus the JMS default delivery mode and
    // time to live.
    send(message, deliveryMode, priority, timeToLive);
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#close()
   */
  public void close() throws JMSException {

  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getDeliveryMode()
   */
  public int getDeliveryMode() throws JMSException {

    return deliveryMode;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getDisableMessageID()
   */
  public boolean getDisableMessageID() throws JMSException {

    return disableMessageID;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getDisableMessageTimestamp()
   */
  public boolean getDisableMessageTimestamp() throws JMSException {

    return disableMessageTimestamp;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getPriority()
   */
  public int getPriority() throws JMSException {

    return priority;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getTimeToLive()
   */
  public long getTimeToLive() throws JMSException {

    return timeToLive;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#setDeliveryMode(int)
   */
  public void setDeliveryMode(int deliveryMode) throws JMSException {

    this.deliveryMode = deliveryMode;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#setDisableMessageID(boolean)
   */
  public void setDisableMessageID(boolean disableMessageID)
    throws JMSException {

    this.disableMessageID = disableMessageID;
  }

  // ___________________________________________________________________________
  /*
   * @see
   * javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
   */
  public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
    throws JMSException {

    this.disableMessageTimestamp = disableMessageTimestamp;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#setPriority(int)
   */
  public void setPriority(int priority) throws JMSException {

    this.priority = priority;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#setTimeToLive(long)
   */
  public void setTimeToLive(long timeToLive) throws JMSException {

    this.timeToLive = timeToLive;
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#send(javax.jms.Destination ,
   * javax.jms.Message, int, int, long)
   */
  public void send(Destination destination, Message message,
    int deliveryMode, int priority, long lifetime) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#send(javax.jms.Destination ,
   * javax.jms.Message)
   */
  public void send(Destination destination, Message message) throws JMSException {

    throw new NotImplementedException();
  }

  // ___________________________________________________________________________
  /*
   * @see javax.jms.MessageProducer#getDestination()
   */
  public Destination getDestination() throws JMSException {

    return this.destination;
  }

}
