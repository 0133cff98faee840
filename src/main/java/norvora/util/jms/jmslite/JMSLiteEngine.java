/*
 * Runs a standalone loop that delivers messages stored in a database table to listener objects in
 * the same process. main builds the engine, and start first proves the table can be read, then
 * creates an instance of each class named in the queue-connection and queue-name tables, binds
 * each into a file-system JNDI context, and records listeners by destination name. run then loops
 * forever: each pass opens a transaction, reads the first queued record (removing it as it is
 * converted), tracks redeliveries through lastMessageID and lastDeliveryCount, and hands the
 * message to its listener. The pass commits or rolls back according to the rollback flag on the
 * shared message context, and every startup failure goes through exit, which logs and throws
 * JMSException.
 */
package norvora.util.jms.jmslite;

import norvora.util.dataaccess.ReadmultiOperation;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.RecordLockedException;
import norvora.util.internal.BizTransaction;
import norvora.util.jms.NorvoraDestinationMDB;
import norvora.util.jms.JMSConstants;
import norvora.util.jms.jmslite.dataaccess.DBToJmsIndicatorWrapper;
import norvora.util.jms.jmslite.dataaccess.JMSLiteDataAccess;
import norvora.util.jms.jmslite.dataaccess.JMSLiteDataAccessFactory;
import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;
import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageKey;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.message.MessageUtil;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Referenceable;

public final class JMSLiteEngine {

  public static final String kMessageTypeMessage = "MSG";

  public static final String kMessageTypeMapMessage = "MAP";

  public static final String kMessageTypeTextMessage = "TXT";

  /**
   * A message read with the same ID on consecutive passes is delivered up to this many times; on
   * the sixth consecutive read (count 6 > 5) it goes to the error queue instead.
   */
  private static final int kMaxMessageRedeliveries = 5;

  private static final String kEJBCreateMethodName = "ejbCreate";

  /**
   * Upper limit, in seconds, for the idle sleep in run, which grows by one second per pass that
   * finds nothing to do.
   */
  private static final int kMaxBackoffSeconds = 5;

  static class JMSLiteBizTransaction implements BizTransaction {

    public String getName() {
      return INFRASTRUCTURE.LOG_ID_JMSLITE_BIZTRANSACTION.toString();
    }

    public boolean transactional() {
      return true;
    }
  };

  /**
   * Used only by testDatabaseConnection to prove the table can be read: it ignores each record it
   * is given and returns false, so nothing is converted or removed.
   */
  static class TestReadFromQueue extends ReadmultiOperation<Object> {

    public boolean operation(Object obj) throws AppException,
        InformationalException {

      return false;
    }
  };

  /**
   * Converts the record it is given into a message, which also deletes that record, and returns
   * false; getMessage stays null if no record was passed in.
   */
  static class ReadFirstQueueItem extends ReadmultiOperation<Object> {

    private JMSLiteMessage jmsLiteMessage;

    public boolean operation(Object object) throws AppException,
        InformationalException {

      jmsLiteMessage = getMessageFromDatabaseRecord(object);
      return false;
    }

    JMSLiteMessage getMessage() {

      return jmsLiteMessage;
    }
  };

  /**
   * Maps a destination name to its listener object; filled during start and read by
   * processQueueItem.
   */
  private final Map<String, Object> queueHandlers = new HashMap<String, Object>();

  /**
   * ID of the message handed out on the previous pass; set to 0 after a move to the error queue,
   * so the next message read counts as a first delivery unless its ID is 0.
   */
  private long lastMessageID;

  /**
   * Number of consecutive reads of lastMessageID, starting at 1 on the first read.
   */
  private int lastDeliveryCount;

  /**
   * Shared by every listener through setContext; processQueues clears its rollback flag before
   * each message and reads it afterwards to choose between commit and rollback.
   */
  private final JMSLiteMessageDrivenContext messageContext = new JMSLiteMessageDrivenContext();

  /**
   * Non-null only between beginTransaction and a commit or rollback, which set it back to null, so
   * a second commit or rollback does nothing.
   */
  private TransactionInfo transactionInfo;

  private final JMSLiteBizTransaction bizTransaction = new JMSLiteBizTransaction();

  private JMSLiteEngine() {

    // Private constructor to prevent accidental instantiation
  }

  public static void main(String[] args) throws JMSException {

    JMSLiteEngine jmsLiteEngine = new JMSLiteEngine();
    jmsLiteEngine.start();
    jmsLiteEngine.run();
  }

  /**
   * Builds a JNDI context on the file-system provider rooted at the bindings directory. mkdir
   * creates only the last directory level if it is missing.
   */
  private static Context getContext() throws NamingException {

    File bindingsDirectory = new File(JMSConstants.kJMSLiteBindingFileLocation);

    if (!bindingsDirectory.exists()) {
      // create directory if it does not exist
      bindingsDirectory.mkdir();
    }

    String providerURLName = "file:" + JMSConstants.kJMSLiteBindingFileLocation;

    Properties properties = new Properties();
    properties.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.fscontext.RefFSContextFactory");

    properties.put(Context.PROVIDER_URL, providerURLName);

    return new InitialContext(properties);
  }

  /**
   * A locked record still shows the database is reachable, so it commits. Any other exception
   * rolls back and aborts startup through exit.
   */
  private void testDatabaseConnection() throws JMSException {

    TestReadFromQueue firstQueueItem = new TestReadFromQueue();

    DBToJmsIndicatorWrapper key = new DBToJmsIndicatorWrapper();

    try {
      beginTransaction();
      JMSLiteDataAccessFactory.newInstance().readAllByType(key, firstQueueItem);
      commitTransaction();
    } catch (RecordLockedException e1) {
      // The queue is locked, but the database is reachable, so just leave
      commitTransaction();
    } catch (Exception e) {
      rollbackTransaction();
      exit(INFRASTRUCTURE.LOG_ID_JMSLITE_DATABASE_ACCESS_ERROR.toString(), e);
    }
  }

  private void start() throws JMSException {

    Trace.kTopLevelLogger.info(INFRASTRUCTURE.LOG_ID_JMSLITE_STARTING.toString());

    testDatabaseConnection();

    Context context = null;

    try {
      context = getContext();
    } catch (NamingException e) {
      // exit always throws, so context is never null after this block.
      exit(INFRASTRUCTURE.LOG_ID_JMSLITE_STARTUP_JNDI_ERROR.toString(), e);
    }

    // Connection entries are bound first, then queue names; each pair holds a class name and a
    // JNDI name.
    for (int i = 0; i < JMSLiteConstants.kQueueConnections.length; i++) {
      bindToNamingContext(JMSLiteConstants.kQueueConnections[i][0],
          JMSLiteConstants.kQueueConnections[i][1], context);
    }

    for (int i = 0; i < JMSConstants.kQueueNames.length; i++) {
      bindToNamingContext(JMSConstants.kQueueNames[i][0],
          JMSConstants.kQueueNames[i][1], context);
    }

    try {
      context.close();
    } catch (NamingException e) {
      exit(INFRASTRUCTURE.LOG_ID_JMSLITE_STARTUP_JNDI_ERROR.toString(), e);
    }

    Trace.kTopLevelLogger.info(INFRASTRUCTURE.LOG_ID_JMSLITE_STARTUP_SUCCESFUL.toString());
  }

  /**
   * key is a fully qualified class name, which is created through its no-argument constructor. An
   * object that is both a MessageListener and a NorvoraDestinationMDB receives the shared context
   * and has ejbCreate called by reflection. A JMSLiteDestination named by property is then bound
   * in its place. Any other Referenceable object is bound directly, and anything else aborts
   * startup.
   */
  private void bindToNamingContext(String key, String property,
      Context context) throws JMSException {

    Exception exception = null;
    Object object = null;

    try {
      Class<?> clazz = Class.forName(key);

      object = clazz.newInstance();

    } catch (ClassNotFoundException cnfe) {
      exception = cnfe;
    } catch (InstantiationException ie) {
      exception = ie;
    } catch (IllegalAccessException iae) {
      exception = iae;
    } finally {
      // exit throws, so object is a fresh instance whenever control continues past this block.
      if (exception != null) {
        List<String> args = new ArrayList<String>(1);
        args.add(key);

        String message = MessageUtil.mergeTextAndArguments(
            INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_LOOKING_UP_CLASS.toString(),
            args);
        exit(message, exception);
      }
    }

    if ((object instanceof MessageListener)
        && (object instanceof NorvoraDestinationMDB)) {
      ((NorvoraDestinationMDB) object).setContext(messageContext);
      try {
        Method method = object.getClass().getMethod(kEJBCreateMethodName);
        method.invoke(object);
      } catch (NoSuchMethodException nsme) {
        List<String> args = new ArrayList<String>(1);
        args.add(key);

        String message = MessageUtil.mergeTextAndArguments(
            INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_CLASS_DOES_NOT_IMPLEMENT_REQUIRED_METHOD.toString(),
            args);

        exit(message, nsme);
      } catch (IllegalAccessException iae) {
        List<String> args = new ArrayList<String>(1);
        args.add(key);

        String message = MessageUtil.mergeTextAndArguments(
            INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_CLASS_DOES_NOT_IMPLEMENT_REQUIRED_METHOD.toString(),
            args);
        exit(message, iae);
      } catch (InvocationTargetException ite) {
        List<String> args = new ArrayList<String>(1);
        args.add(key);

        String message = MessageUtil.mergeTextAndArguments(
            INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_CALLING_EJBCREATE.toString(),
            args);

        // Passes the exception thrown inside ejbCreate, not the reflection wrapper, so the log
        // shows the real failure.
        exit(message, ite.getTargetException());
      }

      // its a Topic or Queue and a MDB
      JMSLiteDestination queue = new JMSLiteDestination(property);

      bind(context, property, queue);
      // Keyed by the destination's name, which processQueueItem matches against the jmsDestination
      // stored with each message.
      queueHandlers.put(queue.getDestinationName(), object);
    } else if (object instanceof Referenceable) {
      bind(context, property, object);
    } else {
      List<String> args = new ArrayList<String>(1);
      args.add(key);

      String message = MessageUtil.mergeTextAndArguments(
          INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_REGISTERING_CLASS.toString(), args);

      // exception is always null on this path, so exit logs message and throws JMSException with
      // the generic startup-error text.
      exit(message, exception);
    }
  }

  private void bind(Context context, String property, Object object)
      throws JMSException {

    try {
      // rebind replaces any existing binding under the name, so leftover binding files from an
      // earlier run do not cause a duplicate-name failure.
      context.rebind(StringUtil.getContextName(property), object);

      Trace.kTopLevelLogger.info(String.valueOf(object));

    } catch (NamingException exception) {
      List<String> args = new ArrayList<String>(1);
      args.add(property);

      String message = MessageUtil.mergeTextAndArguments(
          INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_BINDING_PROPERTY.toString(), args);
      exit(message, exception);
    }
  }

  /**
   * Logs a message, and a full stack trace if there is a cause, then throws a
   * JMSException.
   */
  private void exit(String message, Throwable throwable) throws JMSException {

    Trace.kTopLevelLogger.info(message);
    // A null cause gives the generic startup-error text; otherwise the cause's toString becomes
    // the message and the cause is chained.
    if (throwable == null) {
      throw new JMSException(
          INFRASTRUCTURE.LOG_ID_JMSLITE_STARTUP_ERROR.toString());
    } else {
      throwable.printStackTrace(System.out);
      JMSException jmse = new JMSException(throwable.toString());
      jmse.initCause(throwable);

      throw jmse;
    }
  }

  /**
   * Never returns. When passes are idle they sleep for 1, 2, 3, 4, 5, 5, ... seconds; any
   * processed message resets the delay to 0, so the next pass starts at once.
   */
  private void run() {

    int backoffTime = 0;

    while (true) {
      boolean aMessageWasProcessed = processQueues();

      if (aMessageWasProcessed) {
        backoffTime = 0;
      } else { // No messages processed so increase backoff time
        backoffTime = backoffTime >= kMaxBackoffSeconds ? kMaxBackoffSeconds
            : backoffTime + 1;

      }
      try {
        Thread.sleep(backoffTime * 1000);
      } catch (InterruptedException e) {
        // An interrupt only cuts the current sleep short; the loop carries on.
        continue;
      }
    }
  }

  private boolean processQueues() {

    try {
      beginTransaction();
      // Clears the flag left by the previous message, because the same context object is reused
      // for every message.
      messageContext.setRollbackOnly(false);

      boolean aMessageWasProcessed = processQueueItem();

      if (messageContext.getRollbackOnly() == true) {
        rollbackTransaction();

      } else {

        commitTransaction();

      }
      return aMessageWasProcessed;

    } catch (Throwable e) {

      Trace.kTopLevelLogger.error(INFRASTRUCTURE.LOG_ID_JMSLITE_ERROR_PROCESSING_MESSAGE.toString());

      e.printStackTrace(System.out);

      rollbackTransaction();

      Trace.kTopLevelLogger.error(INFRASTRUCTURE.LOG_ID_JMSLITE_TRANSACTION_ROLLED_BACK.toString());
    }
    // Reached only after a Throwable; returning true keeps run from backing off, so the next pass
    // starts without sleeping.
    return true;
  }

  /**
   * Examines the first item from the queue, and attempts to process it.
   *
   * If this fails, it may still be left on the queue, and it will be
   * automatically retried on the next run. However, if it has been retried
   * <b>kMaxMessageRedeliveries</b> times, it will be moved to the error
   * queue.
   *
   * @return false if the queue was empty, true otherwise.
   *
   */
  private boolean processQueueItem() throws AppException,
      InformationalException, JMSException {
    ReadFirstQueueItem firstQueueItem = new ReadFirstQueueItem();

    DBToJmsIndicatorWrapper key = new DBToJmsIndicatorWrapper();

    try {
      // ReadFirstQueueItem converts and removes the record inside this pass's transaction.
      JMSLiteDataAccessFactory.newInstance().readAllByType(key, firstQueueItem);
    } catch (RecordLockedException e) {
      if (Trace.atLeast(Trace.kTraceOn)) {
        Trace.kTopLevelLogger.info(INFRASTRUCTURE.LOG_ID_JMSLITE_QUEUE_LOCKED.toString());
      }

      // Leave this message for the lock rightful owner to process
      return true;
    }

    JMSLiteMessage message = firstQueueItem.getMessage();

    if (message == null) {

      // Empty queue
      return false;
    }

    long messageID = message.getMessageDtls().liteMessageID;
    // Work out if this message has been seen before
    message.setJMSRedelivered(messageID == lastMessageID);
    if (message.getJMSRedelivered()) {
      lastDeliveryCount++;
      if (lastDeliveryCount > kMaxMessageRedeliveries) {
        // Time to dump the message
        sendToErrorQueue(message);

        List<String> args = new ArrayList<String>(2);
        args.add(Long.toString(messageID));
        args.add(Long.toString(kMaxMessageRedeliveries));

        String traceMessage = MessageUtil.mergeTextAndArguments(
            INFRASTRUCTURE.LOG_ID_JMSLITE_MESSAGE_MOVED_TO_ERROR.toString(), args);

        Trace.kTopLevelLogger.warn(traceMessage);
        // Resets the counters so the message after the moved one starts fresh.
        lastDeliveryCount = 1;
        lastMessageID = 0;
        return true;
      }

    } else {
      lastDeliveryCount = 1;
      lastMessageID = messageID;
    }

    // Tells the listener which attempt this is, counting from 1.
    message.setIntProperty("JMSXDeliveryCount", lastDeliveryCount);

    if (Trace.atLeast(Trace.kTraceOn)) {
      Trace.kTopLevelLogger.info(message.toString());
    }

    String queueName = message.getMessageDtls().jmsDestination;
    MessageListener listener = (MessageListener) queueHandlers.get(queueName);

    if (listener == null) {
      List<String> args = new ArrayList<String>(1);
      args.add(queueName);

      String traceMessage = MessageUtil.mergeTextAndArguments(
          INFRASTRUCTURE.LOG_ID_JMSLITE_NO_HANDLER_FOR_MESSAGE.toString(), args);
      Trace.kTopLevelLogger.error(traceMessage);
      // The record was already removed and the rollback flag is clear, so the pass commits and
      // this message is not read again.
      return true;
    }

    listener.onMessage(message);
    return true;
  }

  /**
   *
   * @param message
   *          Failed message to send to error queue
   *
   * @return true if the message was succesfully sent to the error queue, false
   *         otherwise.
   */
  private boolean sendToErrorQueue(Message message) throws JMSException {

    JMSLiteDestination destination = (JMSLiteDestination) message.getJMSDestination();

    for (int i = 0; i < JMSConstants.kErrorQueueNames.length; i++) {
      if (JMSConstants.kErrorQueueNames[i][0].equals(destination.getDestinationName())) {
        String errorDestination = JMSConstants.kErrorQueueNames[i][1];
        JMSLiteMessageProducer producer = new JMSLiteMessageProducer(
            new JMSLiteDestination(errorDestination));
        producer.send(message);
        return true;
      }
    }
    return false;
  }

  private void beginTransaction() {

    // Opens a deferred transaction named by bizTransaction, replacing any earlier transactionInfo
    // reference.
    transactionInfo = TransactionInfo.setTransactionInfo(
        TransactionInfo.TransactionType.kDeferred, bizTransaction, null, null);

    transactionInfo.begin();
  }

  private void commitTransaction() {

    if (transactionInfo != null) {
      transactionInfo.commit();
      transactionInfo.closeConnection();
      transactionInfo = null;
    }
  }

  private void rollbackTransaction() {

    if (transactionInfo != null) {
      transactionInfo.rollback();
      transactionInfo.closeConnection();
      transactionInfo = null;
    }
  }

  /**
   * The type code picks the message class: "MSG", "MAP" or "TXT". An unknown code is logged and
   * gives null. The record is removed in every case, including the unknown-type case.
   */
  public static JMSLiteMessage getMessageFromDatabaseRecord(Object object)
      throws AppException, InformationalException {

    JMSLiteDataAccess jmsLiteDataAccess = JMSLiteDataAccessFactory.newInstance();
    JMSLiteMessageDtls messageDetails = jmsLiteDataAccess.convert(object);

    String messageType = messageDetails.liteMessageType;

    JMSLiteMessage resultingMessage;

    if (messageType.equals(kMessageTypeMessage)) {
      resultingMessage = new JMSLiteMessage(messageDetails);
    } else if (messageType.equals(kMessageTypeMapMessage)) {
      resultingMessage = new JMSLiteMapMessage(messageDetails);
    } else if (messageType.equals(kMessageTypeTextMessage)) {
      resultingMessage = new JMSLiteTextMessage(messageDetails);
    } else {
      resultingMessage = null;
      List<String> args = new ArrayList<String>(1);
      args.add(messageType);

      String message = MessageUtil.mergeTextAndArguments(
          INFRASTRUCTURE.LOG_ID_JMSLITE_UNKNOWN_MESSAGE_TYPE.toString(), args);

      Trace.kTopLevelLogger.error(message);

    }

    // Remove message from table.

    JMSLiteMessageKey key = new JMSLiteMessageKey();

    // The removal key combines the indicator and the message ID taken from the converted details.
    key.dbToJmsIndicator = messageDetails.dbToJmsIndicator;
    key.liteMessageID = messageDetails.liteMessageID;
    jmsLiteDataAccess.remove(key);

    return resultingMessage;
  }

}
