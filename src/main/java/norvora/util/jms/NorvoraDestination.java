package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.jms.jmslite.JMSLiteConnection;
import norvora.util.jms.jmslite.JMSLiteDestination;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is a helper of MDBs. It sends messages to the destinations that
 * are processed by {@link NorvoraQueueMDB} and {@link NorvoraTopicMDB}.
 */
public class NorvoraDestination {

  // ___________________________________________________________________________
  /** Cache of connection factory objects */
  private static final Hashtable<String, Object> kConnectionFactoryCache = new Hashtable<>();

  /** Cache of destination objects */
  private static final Hashtable<String, Object> kDestinationCache = new Hashtable<>();

  // ___________________________________________________________________________
  /** These contain JMS-specific data and are completely encapsulated. */
  private Connection connection;

  /** These contain JMS-specific data and are completely encapsulated. */
  private Destination destination;

  /** These contain JMS-specific data and are completely encapsulated. */
  private Session session;

  // ___________________________________________________________________________
  /** The name of the destination to which the message should be sent */
  private final String destinationName;

  /** The name of the managed object */
  private final String connectionFactoryName;

  // ___________________________________________________________________________
  /** Remember if the open connection was successful */
  private boolean openConnection;

  // ___________________________________________________________________________
  /**
   * Constructor
   *
   * @param destinationNameParam
   *          The name of the destination to which the message should be sent
   * @param connectionFactoryNameParam
   *          The name of the managed object
   */
  public NorvoraDestination(String destinationNameParam,
      String connectionFactoryNameParam) {
    destinationName = destinationNameParam;
    connectionFactoryName = connectionFactoryNameParam;
    // If the mocking is enabled, log a message that says so
    if (Configuration.getBooleanProperty("norvora.sdejtest.override.destination")) {
      final LocalisableString localisedMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_USING_INFRASTRUCTURE_MOCK_OBJECT_FOR_DESTINATION);
      Trace.kTopLevelLogger.debug(localisedMessage.getMessage());
    }
  }

  // ___________________________________________________________________________
  /**
   * Acquires the JMS administered objects for the destination and opens a
   * connection and session to it. Where the names are incorrect,
   * {@link InitialContext} will fail the naming (JNDI) lookup.
   *
   * @throws AppRuntimeException
   *           Thrown when errors occur. These include failure to acquire the
   *           {@link InitialContext} and failure to acquire the
   *           {@link Connection}
   */
  public void openConnection() throws AppRuntimeException {
    // Three modes are checked in this order: outside an application server with dbtojms enabled,
    // an in-process JMSLite connection is used; otherwise, with the override property on, nothing
    // is created; otherwise JNDI lookups are done. The batch check comes first, so it wins when
    // both properties are set.
    if (!Configuration.runningInAppServer()
        && Configuration.getBooleanProperty(
            "norvora.batchlauncher.dbtojms.enabled")) {
      connection = new JMSLiteConnection();
      try {
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      } catch (final JMSException e1) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_ERR_JMS_INIT_FAILED, e1);
      }

      // The JMSLite destination is built straight from the name, without a JNDI lookup or the
      // caches.
      destination = new JMSLiteDestination(destinationName);
      // Unique to open connection
      openConnection = true;
      // No further work necessary
      return;
    }
    // If the mocking is enabled, skip creating a connection
    if (Configuration.getBooleanProperty("norvora.sdejtest.override.destination")) {
      // This is so that we know that the connection 'opened successfully'
      openConnection = true;
      // Only the flag is set in this mode. Connection, session and destination stay null, and
      // recordMessage relies on the flag alone.
      return;
    }
    ConnectionFactory connectionFactory = null;

    try {
      // Acquire the connection factory
      connectionFactory = getConnectionFactory();
      // Acquire the point-to-point message destination
      destination = getDestination();
    } catch (final NamingException e) {
      // A naming failure is thrown before any connection exists, so nothing needs releasing on
      // this path.
      throw new AppRuntimeException(e);
    }
    // Establish the JMS connections
    try {
      // If session creation fails, the connection that was created is closed and nulled, so later
      // sends fail with the no-connection error.
      connection = connectionFactory.createConnection();
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    } catch (final JMSException e) {
      // Release the resources that were successfully allocated
      releaseResources();
      throw new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_INIT_FAILED, e);
    }
  }

  // ___________________________________________________________________________
  /**
   * Obtain a connection to the relevant provider
   *
   * @return The naming context
   * @throws NamingException
   *           Failure to obtain initial context
   */
  private Context getContext() throws NamingException {
    Context context;

    // Inside an application server the container's default context is used; outside it, a
    // file-system JNDI context reads the bindings from the JMSLite binding file location.
    if (Configuration.runningInAppServer()) {
      context = new InitialContext();
    } else {
      final String providerURLName = "file:"
          + JMSConstants.kJMSLiteBindingFileLocation;
      // Create Properties object
      final Properties properties = new Properties();

      // Store properties
      properties.put(Context.INITIAL_CONTEXT_FACTORY,
          "com.sun.jndi.fscontext.RefFSContextFactory");
      properties.put(Context.PROVIDER_URL, providerURLName);
      // A new context is created for each lookup, and getFromCache closes it after the lookup.
      context = new InitialContext(properties);
    }
    return context;
  }

  // ___________________________________________________________________________
  /**
   * Obtain a connection factory from the appropriate provider
   *
   * @return The connection factory for the provider
   * @throws NamingException
   *           Failure to obtain the connection factory
   */
  private ConnectionFactory getConnectionFactory() throws NamingException {
    return (ConnectionFactory) getFromCache(connectionFactoryName,
        kConnectionFactoryCache);
  }

  // ___________________________________________________________________________
  /**
   * Obtain a destination object from the appropriate provider
   *
   * @return The destination object for the provider
   * @throws NamingException
   *           Failure to obtain the destination object
   */
  private Destination getDestination() throws NamingException {
    return (Destination) getFromCache(destinationName, kDestinationCache);
  }

  // ___________________________________________________________________________
  /**
   * Obtain an object. If the object has not been previously acquired then
   * acquire the object and store it in the provided cache.
   *
   * @param objectName
   *          Name of the object which we want to retrieve
   * @param cache
   *          Cache to store and retrieve the value from
   * @return The object associated with objectName
   * @throws NamingException
   *           Failure to obtain the object
   */
  private Object getFromCache(String objectName,
      Hashtable<String, Object> cache)
      throws NamingException {
    // Examine the cache for the name specified
    Object result = cache.get(objectName);

    // The caches are static, keyed by the configured name and shared by all instances in the
    // process. The get and the put are separate calls, so concurrent first uses of one name can
    // each perform a lookup, and the last put is kept.
    if (result == null) {
      // Acquire the initial context
      final Context context = getContext();

      if (Configuration.runningInAppServer()) {
        result = context.lookup(objectName);
      } else {
        // Outside an application server the name is converted by StringUtil.getContextName before
        // the lookup, but the cache key stays the unconverted name.
        result = context.lookup(StringUtil.getContextName(objectName));
      }
      // A failed lookup throws before this put, so failures are never cached and the next call
      // looks up again.
      cache.put(objectName, result);
      context.close();
    }
    return result;
  }

  // ___________________________________________________________________________
  /** Destroy the connection to the point-to-point destination */
  public void closeConnection() {
    // Mirrors the mode order of openConnection. In override mode only the flag is cleared, so
    // recordMessage throws until openConnection runs again.
    if (!Configuration.runningInAppServer()
        && Configuration.getBooleanProperty(
            "norvora.batchlauncher.dbtojms.enabled")) {
      releaseResources();
      // Unique to open connection
      openConnection = false;
      // No further work necessary
      return;
    }

    if (Configuration.getBooleanProperty("norvora.sdejtest.override.destination")) {
      openConnection = false;
    } else {
      releaseResources();
    }
  }

  // ___________________________________________________________________________
  /**
   * Parameterized sending method
   *
   * @param messageType
   *          Type of the message to be sent - it supposedly represents a
   *          specific JMS type
   * @param messageFields
   *          Maps from names to parameter values of the message fields.
   * @throws AppRuntimeException
   *           Failure to send the message
   */
  public void sendParameterizedMessage(MessageType messageType,
      Properties messageFields)
      throws AppRuntimeException {
    if (Configuration.getBooleanProperty(
        "norvora.sdejtest.override.destination")) {
      // In override mode the record is the type's string form followed by the sorted fields, e.g.
      // type T with b=2, a=1 gives "T{a=1, b=2}". DeferredUserName is not added on this path.
      recordMessage(messageType + getSortedProperties(messageFields));
    } else {
      final TransactionInfo txInfo = TransactionInfo.getInfo();

      // Without transaction info the fields are sent as given. Otherwise DeferredUserName is
      // written into the caller's own Properties object, replacing any value already there.
      if (txInfo != null) {
        // Default the 'DeferredUserName' field to be the transaction's
        // program user property value. For deferred transactions it may be
        // overridden by the facade scope value.
        if (TransactionInfo.getTransactionType()
            .equals(TransactionInfo.TransactionType.kDeferred)) {
          // Check for workflow context
          final Object deferredUserName = TransactionInfo
              .getFacadeScopeObject("DeferredUserName");

          // For deferred transactions a facade scope value takes precedence over the program user.
          // A value that is not a String throws ClassCastException.
          if (deferredUserName != null) {
            // It is workflow context if set
            messageFields.setProperty("DeferredUserName",
                (String) deferredUserName);
          } else {
            // Properties rejects null values, so a null program user makes setProperty throw
            // NullPointerException.
            messageFields.setProperty("DeferredUserName",
                txInfo.getInfoProgramUser());
          }
        } else {
          messageFields.setProperty("DeferredUserName",
              txInfo.getInfoProgramUser());
        }

      }
      sendMessage(convert(messageType, messageFields));
    }
  }

  // ___________________________________________________________________________
  /**
   * Produce a string consisting of the comma separated key, value pairs.
   *
   * @param messageFields
   *          Maps from names to parameter values of the message fields.
   * @return The sorted key, value pairs enclosed in braces
   */
  private static String getSortedProperties(Properties messageFields) {
    // The comparator is plain String order by UTF-16 code units, so "B" sorts before "a".
    final TreeMap<String, String> sortedProps = new TreeMap<>(
        new Comparator<String>() {

          @Override
          public int compare(String key1, String key2) {
            return key1.compareTo(key2);
          }
        });

    // The raw cast copies the entries unchecked. A non-String key fails with ClassCastException in
    // the comparator, and a non-String value fails in the loop below.
    sortedProps.putAll(
        (Map<? extends String, ? extends String>) (Map) messageFields);

    final StringBuffer buf = new StringBuffer();

    buf.append("{");

    final Iterator<Map.Entry<String, String>> iter = sortedProps.entrySet()
        .iterator();

    while (iter.hasNext()) {
      final Map.Entry<String, String> entry = iter.next();

      // The separator goes only between entries, so an empty map gives "{}" and a single entry
      // gives "{a=1}".
      buf.append(entry.getKey() + "=" + entry.getValue());
      if (iter.hasNext()) {
        buf.append(", ");
      }

    }
    buf.append("}");
    return buf.toString();
  }

  // ___________________________________________________________________________
  /**
   * Text sending method.
   *
   * @param messageType
   *          Type of the message to be sent - it supposedly represents a
   *          specific JMS type
   * @param messageText
   *          Text of the message to be sent
   * @throws AppRuntimeException
   *           Failure to send the message
   */
  public void sendTextMessage(MessageType messageType, String messageText)
      throws AppRuntimeException {

    if (Configuration.getBooleanProperty(
        "norvora.sdejtest.override.destination")) {
      // The type and the text are joined with no separator.
      recordMessage(messageType + messageText);
    } else {
      sendMessage(convert(messageType, messageText));
    }
  }

  // ___________________________________________________________________________
  /**
   * Send the message
   *
   * @param message
   *          The message to send to the destination
   * @throws AppRuntimeException
   *           Failure to send the message
   */
  void sendMessage(Message message) throws AppRuntimeException {
    // Ensure a connection was established
    if (connection == null) {
      // The connection is null before openConnection, after a close or a failed operation, and in
      // override mode, so a send in any of these states throws.
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_NO_CONNECTION);

      ae.arg(destinationName);
      throw new AppRuntimeException(ae);
    }
    MessageProducer queueSender = null;

    // Send the message, log the attempt and close the sender
    try {
      // A new producer is created for each message, while the session is reused.
      queueSender = session.createProducer(destination);
      queueSender.send(message);
      queueSender.close();
      // Report successful forwarding of the message to the destination
      if (Trace.atLeast(Trace.kTraceOn)) {
        final AppException informational = new AppException(
            INFRASTRUCTURE.LOG_ID_INF_MESSAGE_TO_BE_SENT);

        // The JMS message ID is assigned by send, so it is read only after sending.
        informational.arg(message.getJMSMessageID());
        informational.arg(destinationName);
        Trace.kTopLevelLogger.info(informational);
        if (Trace.atLeast(Trace.kTraceVerbose)) {
          final LocalisableString detailedInformational = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_INF_MESSAGE_TO_BE_SENT_DETAILS);

          detailedInformational.arg(message.toString());
          Trace.kTopLevelLogger.info(detailedInformational.getMessage());
        }
      }
    } catch (final JMSException e) {
      // Release the resources, generate the message and throw the exception
      releaseResources();
      // Any JMSException from creating the producer, sending or logging closes the whole
      // connection. openConnection must run again before the next send.
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_MESSAGE_SEND_FAILED, e);

      ae.arg(destinationName);
      throw new AppRuntimeException(ae);
    } finally {
      try {
        if (queueSender != null) {
          // Close failures are swallowed here so they cannot replace an exception already being
          // thrown.
          queueSender.close();
        }
      } catch (final Exception e) {
        // Do nothing as not much we can do at this point
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Convert the parameterized message fields into the JMS map message format
   * with the type of message recorded
   *
   * @param messageType
   *          Type of the message to be sent
   * @param messageFields
   *          Maps from names to parameter values of the message fields.
   * @return The map message
   * @throws AppRuntimeException
   *           Failure to create the map message. This is a container-induced
   *           failure.
   */
  private Message convert(MessageType messageType, Properties messageFields)
      throws AppRuntimeException {
    try {
      // Create and populate the map message
      final MapMessage mapMessage = session.createMapMessage();
      // Record the message type on the message
      mapMessage.setJMSType(messageType.toString());
      // Only entries held directly in the Properties are iterated, not its defaults. getProperty
      // returns null for a value that is not a String, so such a field is sent as null.
      final Iterator<Object> i = messageFields.keySet().iterator();
      String currentKey = null;

      while (i.hasNext()) {
        currentKey = i.next().toString();
        mapMessage.setString(currentKey,
            messageFields.getProperty(currentKey));
      }
      return mapMessage;
    } catch (final JMSException e) {
      // A failure while creating the message also closes the connection, as a send failure does.
      releaseResources();
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_MESSAGE_CREATION_FAILED, e);

      ae.arg(destinationName);
      throw new AppRuntimeException(ae);
    }
  }

  // ___________________________________________________________________________
  /**
   * Convert the textual message into the JMS text message format with the type
   * of message recorded
   *
   * @param messageType
   *          Type of the message to be sent
   * @param messageText
   *          The (text) string to be converted
   * @return The text message
   * @throws AppRuntimeException
   *           Failure to create the text message. This is a container-induced
   *           failure.
   */
  private Message convert(MessageType messageType, String messageText)
      throws AppRuntimeException {
    try {
      // Create and populate the text message
      final TextMessage textMessage = session.createTextMessage();
      // Record the message type on the message
      textMessage.setJMSType(messageType.toString());
      textMessage.setText(messageText);
      return textMessage;
    } catch (final JMSException e) {
      releaseResources();

      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_MESSAGE_CREATION_FAILED, e);

      ae.arg(destinationName);
      throw new AppRuntimeException(ae);
    }
  }

  // ___________________________________________________________________________
  /**
   * Release the JMS connection
   */
  private void releaseResources() {
    // Close the JMS connection
    if (connection != null) {
      try {
        connection.close();
      } catch (final JMSException e) {
        Trace.kTopLevelLogger.warn(
            INFRASTRUCTURE.LOG_ID_ERR_JMS_CONN_CLOSE_FAILED, e);
      } finally {
        // The field is cleared even if close throws, so the next send reports no connection
        // instead of reusing this one. Closing the connection also closes its session and
        // producers.
        connection = null;
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Record the message in a test-specific manner
   *
   * @param message
   *          The message to record as a configuration property
   */
  private void recordMessage(String message) {
    if (openConnection) {
      // Each message becomes a configuration property set to "true", keyed by the message string,
      // so recording the same message twice leaves one entry.
      Configuration.setProperty(message, "true");
      if (Configuration.getBooleanProperty(
          "norvora.sdejtest.override.destination")
          && Trace.atLeast(Trace.kTraceVerbose)) {
        final LocalisableString detailedInformational = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_INF_MESSAGE_TO_BE_SENT_DETAILS);

        detailedInformational.arg(message);
        Trace.kTopLevelLogger.info(detailedInformational.getMessage());
      }
    } else {
      // Recording without a successful openConnection fails with the same no-connection error as a
      // real send.
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_ERR_JMS_NO_CONNECTION);

      ae.arg(destinationName);
      throw new AppRuntimeException(ae);
    }
  }
}
