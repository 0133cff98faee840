package norvora.util.connectors.mqseries;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A class encapsulating putting and getting messages from an MQSeries queue
 * using the JMS interface.
 */
public class MQQueueManager {

  /**
   * Used to clearly indicate that the message in the send queue are of type
   * JMS BytesMessage. This is the default type.
   */
  public static final int kMessageTypeBytesMessage = 0;

  /**
   * Used to clearly indicate that the message in the send queue are of type
   * JMS TextMessage.
   */
  public static final int kMessageTypeTextMessage  = 1;

  /**
   * Used to specify the chunk size when reading data from the BytesMessage
   */
  private static final int kMessageChunkSize       = 8192;

  // Variables to control the accessing MQSeries via JMS
  private Destination queueTransmit;

  private Destination queueReceive;

  private Connection queueConnection;

  private Session queueSession;

  // Queue related resources
  private final String transmitQueueJNDIName;

  private final String replyQueueJNDIName;

  // AN XA connection factory should be configured for XA
  private String queueConnectionFactoryJNDIName;

  /**
   * Both constructors assign this field, so the default of 30 is always replaced.
   */
  private int timeoutSeconds = 30;

  private final boolean isXATransactional;

  private final int messageType;

  private final String charsetName;

  /**
   * Constructor
   * 
   * @param qualifiedOpName
   * The name of the enclosing operation for logging purposes
   * 
   * @param transmitQueueJNDIName
   * The transmit (PUT) queue (JNDI name)
   * 
   * @param replyQueueJNDIName
   * The reply queue (JNDI name)
   * 
   * @param queueConnectionFactoryJNDIName
   * The MQSeries queue manager (JNDI Name) to use
   * 
   * @param timeoutSeconds Timeout in seconds
   * @param isXATransactional Whether the queue session is transacted
   */
  public MQQueueManager(String qualifiedOpName, String transmitQueueJNDIName,
      String replyQueueJNDIName, String queueConnectionFactoryJNDIName,
      int timeoutSeconds, boolean isXATransactional) {
    // Message type 0 selects BytesMessage, and a null charset selects the JVM default charset.
    this(qualifiedOpName, transmitQueueJNDIName, replyQueueJNDIName,
        queueConnectionFactoryJNDIName, timeoutSeconds, isXATransactional, 0,
        null);
  }

  /**
   * Constructor
   * 
   * @param qualifiedOpName
   * The name of the enclosing operation for logging purposes
   * 
   * @param transmitQueueJNDIName
   * The transmit (PUT) queue (JNDI name)
   * 
   * @param replyQueueJNDIName
   * The reply queue (JNDI name)
   * 
   * @param queueConnectionFactoryJNDIName
   * The JNDI name of the Queue Connection Factory (QCF) that is confgured in
   * the application server.
   * 
   * @param timeoutSeconds Timeout in seconds
   * @param isXATransactional Whether the queue session is transacted
   * @param messageType The message type value to use in the construction of
   * the JMSMessage to be sent; values can be
   * {@link #kMessageTypeBytesMessage} or {@link #kMessageTypeTextMessage}
   * @param charsetName If the JMSMessage is of type BytesMessage, then this is
   * the name of the character set to use to interpret the group of bytes that
   * represents the character data that's been sent/received. This parameter is
   * ignored for TextMessage's.
   */
  public MQQueueManager(String qualifiedOpName, String transmitQueueJNDIName,
      String replyQueueJNDIName, String queueConnectionFactoryJNDIName,
      int timeoutSeconds, boolean isXATransactional, int messageType,
      String charsetName) {

    this.transmitQueueJNDIName = transmitQueueJNDIName;
    this.replyQueueJNDIName = replyQueueJNDIName;
    this.queueConnectionFactoryJNDIName = queueConnectionFactoryJNDIName;
    this.timeoutSeconds = timeoutSeconds;
    this.isXATransactional = isXATransactional;
    this.messageType = messageType;
    this.charsetName = charsetName;

    // Allow the system/deployment folks to define the queue connection factory
    // to use. If none is configured we use Curams.
    if ((null == queueConnectionFactoryJNDIName)
        || (0 == queueConnectionFactoryJNDIName.length())) {
      // This runs after the assignments above, so it replaces only a null or empty value.
      this.queueConnectionFactoryJNDIName = "jms/NorvoraQueueConnectionFactory";
    }
  }

  /**
   * Send a message on the queue. Any response is ignored.
   * 
   * @param encodedMessage
   * The encoded message to send
   * 
   * @return
   * The message ID of the message sent.
   * 
   * @throws AppRuntimeException
   */
  public String sendMessage(String encodedMessage) throws AppRuntimeException {
    return enqueueMessage(encodedMessage);
  }

  /**
   * Send a payload on the queue.
   * 
   * @param encodedMessage
   * The encoded payload to send
   * 
   * @throws AppRuntimeException
   * 
   * @return The message ID of the message sent.
   */
  private String enqueueMessage(String encodedMessage)
    throws AppRuntimeException {

    String result = null;
    MessageProducer queueSender = null;
    try {
      // Create the Message object from the type of JMSMessage we need
      Message message = null;
      if (messageType == kMessageTypeBytesMessage) {
        // Encode the message so its an array of bytes
        message = queueSession.createBytesMessage();
        byte messageBytes[] = null;

        // If any encoding charset has been specified, use it.
        if (charsetName != null && charsetName.length() > 0) {
          // An unknown charset name throws UnsupportedEncodingException here, which ends up
          // wrapped in AppRuntimeException below.
          messageBytes = encodedMessage.getBytes(charsetName);
        } else {
          // Use the default character set for the JVM
          messageBytes = encodedMessage.getBytes(Charset.defaultCharset());
        }
        ((BytesMessage) message).writeBytes(messageBytes);

      } else {
        // Create a String message.
        message = queueSession.createTextMessage(encodedMessage);
      }

      queueSender = queueSession.createProducer(queueTransmit);
      queueSender.send(message);
      queueSender.close();
      // This is cleared so that finally does not close the producer a second time.
      queueSender = null;
      // The provider assigns the message ID during send, so it is read only after send returns.
      // sendAndReceiveMessage uses it as the correlation id of the reply.
      result = message.getJMSMessageID();

    } catch (Exception e) {
      // Any failure, including an unknown charset name, closes the whole connection.
      // openConnection must then be called again before the instance is used.
      releaseResources();
      AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_ERR_JMS_MESSAGE_SEND_FAILED, e);
      ae.arg(transmitQueueJNDIName);

      throw new AppRuntimeException(ae);
    } finally {

      try {
        if (queueSender != null) {
          queueSender.close();
        }
      } catch (Exception e) {
        // Do Nothing
      }
    }
    return result;
  }

  /**
   * Send a message and wait in the reply queue for a resulting message having a
   * correlation id equal to the message ID of the message sent.
   * 
   * @param encodedMessage
   * The encoded message to send
   * 
   * @return
   * The reply received (not the original sent message)
   * 
   * @throws AppRuntimeException
   */
  public String sendAndReceiveMessage(String encodedMessage)
    throws AppRuntimeException, AppException {

    String idOfSentMessage = enqueueMessage(encodedMessage);

    return getMessageByCorrelationId(idOfSentMessage);
  }

  /**
   * Reads from the reply queue a message with the same correlation id as the
   * one passed in.
   * 
   * @param correlId
   * The required correlation id
   * 
   * @return
   * The reply received (not the original sent message)
   * 
   * @throws AppException
   */
  public String getMessageByCorrelationId(String correlId) throws AppException {
    // Quotes inside a selector string literal are escaped by doubling them
    String escapedId = (null == correlId) ? null : correlId.replace("'", "''");
    String messageSelector = "JMSCorrelationID = '" + escapedId + "'";
    return getMessageBySelector(messageSelector);
  }

  /**
   * Reads from the reply queue a message that matches the filter passed.
   * 
   * @param messageSelector
   * The filter string to use when selecting the message
   * 
   * @return
   * The reply received (not the original sent message)
   * 
   * @throws AppException
   */
  public String getMessageBySelector(String messageSelector)
    throws AppException {
    MessageConsumer receiver = null;
    try {
      // This requires openConnection to have run with a reply queue name given; otherwise
      // queueReceive is null. A new consumer is created for each call and closed in finally.
      receiver = queueSession.createConsumer(queueReceive,
        messageSelector);
      // The timeout is converted to milliseconds, so the default of 30 waits 30000 ms. A timeout
      // of 0 makes receive block with no time limit.
      Message messageReceived = receiver.receive(1000 * timeoutSeconds);

      if (null == messageReceived) {
        AppException e = new AppException(
          INFRASTRUCTURE.ID_TIMED_OUT_AWAITING_REPLY);
        e.arg(messageSelector);
        e.arg(((Queue) queueReceive).getQueueName());

        throw e;
      } else {

        // Message has been received off the queue. Decode message payload
        String result;

        if (messageType == kMessageTypeBytesMessage) {

          // The reply must be of the same JMS type as the messages this instance sends, because
          // messageType governs both directions.
          if (!(messageReceived instanceof BytesMessage)) {
            AppException e = new AppException(
              INFRASTRUCTURE.ID_INVALID_REPLY_MESSAGE_CLASS);
            e.arg(messageReceived.getClass().getName());
            e.arg(messageSelector);
            e.arg(((Queue) queueReceive).getQueueName());
            e.arg(BytesMessage.class.getName());

            throw e;

          }

          // It is a Bytes Message
          BytesMessage bytesMessage = (BytesMessage) messageReceived;
          ArrayList<ByteBuffer> returnedMessageByteBuffers = new ArrayList<ByteBuffer>();

          int totalByteCount = 0;
          // Read the message body chunk by chunk until the end is reached
          while (true) {
            ByteBuffer bb = ByteBuffer.allocate(kMessageChunkSize);
            byte[] byteArray = bb.array();

            // Each read fills up to one chunk and returns -1 once the body is exhausted. A
            // 20000-byte body reads 8192, 8192 and 3616 bytes and then -1, giving three buffers
            // and a total of 20000.
            int bytesRead = bytesMessage.readBytes(byteArray);
            if (bytesRead < 0) {
              break;
            } else {
              totalByteCount += bytesRead;
            }

            returnedMessageByteBuffers.add(bb);
          }

          int numOfBuffers = returnedMessageByteBuffers.size();

          ByteBuffer[] bufferArray = new ByteBuffer[numOfBuffers];
          returnedMessageByteBuffers.toArray(bufferArray);

          returnedMessageByteBuffers.clear();
          byte[] completeByteArray = combineByteBuffers(bufferArray,
            totalByteCount);
          // Convert to String

          if (charsetName != null && charsetName.length() > 0) {
            // Decoding follows the same charset rule as sending, so both sides must agree on
            // charsetName.
            result = new String(completeByteArray, charsetName);
          } else {
            // Use the default character set for the JVM
            result = new String(completeByteArray, Charset.defaultCharset());
          }

        } else {

          if (!(messageReceived instanceof TextMessage)) {
            AppException e = new AppException(
              INFRASTRUCTURE.ID_INVALID_REPLY_MESSAGE_CLASS);
            e.arg(messageReceived.getClass().getName());
            e.arg(messageSelector);
            e.arg(((Queue) queueReceive).getQueueName());
            e.arg(TextMessage.class.getName());

            throw e;

          }
          // It is A text message
          TextMessage textMessage = (TextMessage) messageReceived;
          result = textMessage.getText();
        }
        return result;
      }
    } catch (JMSException e) {
      AppException ae = new AppException(
        INFRASTRUCTURE.ID_JMS_EXCEPTION_GETTING_REPLY, e);
      ae.arg(messageSelector);

      throw ae;
    } catch (UnsupportedEncodingException e) {
      AppException ae = new AppException(
        INFRASTRUCTURE.ID_JMS_EXCEPTION_GETTING_REPLY, e);
      ae.arg(messageSelector);

      throw ae;
    } finally {

      try {
        if (receiver != null) {
          receiver.close();
        }
      } catch (Exception e) {
        // Do Nothing
      }
    }

  }

  /**
   * This function takes in an array of ByteBuffers and returns a byte array
   * with the contents of all ByteBuffers in the same order as the buffer array
   * 
   * @param bufferArray
   * Array of Byte Buffers from which Byte Array is to be formed
   * @param totalSize
   * The total size of byte buffer array
   * 
   * @return Byte Array formed from ByteBuffest
   */
  private byte[] combineByteBuffers(ByteBuffer bufferArray[], int totalSize) {

    byte[] result = new byte[totalSize];
    int arrayCount = bufferArray.length;
    int currentPosition = 0;

    for (int i = 0; i < arrayCount; i++) {
      byte[] currentSrcArray = bufferArray[i].array();
      // Copying stops at totalSize, so the unused tail of the last, partly filled chunk is left
      // out. In the 20000-byte case only 3616 bytes of the third buffer are copied.
      for (int j = 0; ((j < currentSrcArray.length)
          && (currentPosition < totalSize)); j++) {
        result[currentPosition++] = currentSrcArray[j];
      }

    }

    return result;
  }

  /**
   * Open the queue connection and create a queue session.
   * 
   * @throws AppRuntimeException
   */
  public void openConnection() throws AppRuntimeException {
    ConnectionFactory queueConnectionFactory = null;
    try {
      Context context = new InitialContext();

      // Both prefixes are empty, so JNDI names are looked up exactly as given.
      String lookupFactoryPrefix = "";
      String lookupQueuePrefix = "";

      Object qcfObject = context.lookup(lookupFactoryPrefix
        + queueConnectionFactoryJNDIName);
      queueConnectionFactory = (ConnectionFactory) qcfObject;

      Object txobj = context.lookup(lookupQueuePrefix + transmitQueueJNDIName);
      queueTransmit = (Queue) txobj;
      // Without a reply queue name, queueReceive stays null and only sendMessage can be used.
      if ((null != replyQueueJNDIName) && (0 != replyQueueJNDIName.length())) {
        Object rxobj = context.lookup(lookupQueuePrefix
          + replyQueueJNDIName);
        queueReceive = (Queue) rxobj;
      }
      context.close();
    } catch (NamingException e) {
      releaseResources();
      throw new AppRuntimeException(e);
    } catch (RuntimeException e) {
      // Other UTL context errors
      releaseResources();
      // JNDI failures are wrapped directly. Other runtime errors, such as a lookup result of the
      // wrong type failing its cast, use the init-failed message.
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_ERR_JMS_INIT_FAILED,
        e);
    }
    try {
      queueConnection = queueConnectionFactory.createConnection();
      // Delivery to consumers does not begin until the connection is started, so this must come
      // before any receive.
      queueConnection.start();
      // When the session is transacted, JMS ignores the acknowledge mode argument.
      queueSession = queueConnection.createSession(isXATransactional,
        Session.AUTO_ACKNOWLEDGE);
    } catch (JMSException e) {
      releaseResources();
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_ERR_JMS_INIT_FAILED,
        e);
    }
  }

  /**
   * Closes the connection.
   */
  public void close() {
    releaseResources();
  }

  /**
   * Called by the garbage collection when this type is being
   * destroyed.
   */
  @Override
  protected void finalize() throws Throwable {

    // close may already have run; releaseResources does nothing on a second call.
    close();
    super.finalize();
  }

  /**
   * Close and release any resources and connections.
   */
  private void releaseResources() {
    // Closing the connection also closes its session, producers and consumers. Setting it to null
    // turns a later call, such as from finalize after close, into a no-op.
    if (queueConnection != null) {
      try {
        queueConnection.close();
      } catch (JMSException e) {
        Trace.kTopLevelLogger.warn(
          INFRASTRUCTURE.LOG_ID_ERR_JMS_CONN_CLOSE_FAILED, e);
      } finally {
        queueConnection = null;
      }
    }
  }

  /**
   * Getter.
   * 
   * @return Session object used for the queue for this instance of this
   * type.
   */
  protected Session getQueueSession() {

    return queueSession;
  }

  /**
   * Getter.
   * 
   * @return The value of {@link #timeoutSeconds}.
   */
  protected int getTimeoutSeconds() {

    return timeoutSeconds;
  }

  /**
   * Getter
   * 
   * @return Destination queue - member storing the reply queue.
   */
  protected Destination getQueueReceive() {

    return queueReceive;
  }

  /**
   * Getter
   * 
   * @return Destination queue - member storing the transmit queue.
   */
  protected Destination getQueueTransmit() {

    return queueTransmit;
  }
}
