package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.invoke.AsyncMethod;
import norvora.util.invoke.AsyncMethodLocal;
import norvora.util.invoke.Method;
import norvora.util.invoke.RMIMethodHome;
import norvora.util.invoke.RMIServer;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Skeleton functionality for JMS destinations. Each received message is
 * converted into server parameters and dispatched to the message handler;
 * processing is logged and the transaction is marked for rollback on failure.
 */
public abstract class NorvoraDestinationMDB implements MessageListener {

  // ___________________________________________________________________________
  /** All workflow user names begin with this prefix. */
  protected static final String kWorkflowUserNamePrefix = "WORKFLOW" + "_";

  /** Auto-generated serial version UID */
  private static final long serialVersionUID = 1L;

  // ___________________________________________________________________________
  /** Cached method to allow us to invoke server side events asynch */
  private Method cachedMethod;

  /**
   * The message-driven context - used for rolling back transactions when
   * exceptions are caught.
   */
  @Resource
  private MessageDrivenContext messageDrivenContext;

  // ___________________________________________________________________________
  /** message Id somehow associated with the message being processed. */
  private String messageID;

  /** message handler somehow associated with the message being processed. */
  private String messageHandler;

  // ___________________________________________________________________________
  /**
   * Retrieve the message handler for invocation.
   *
   * @return Handler-name
   */
  protected abstract String getMessageHandler();

  // ___________________________________________________________________________
  /**
   * Convert an incoming message into the parameter type array for the server
   * request (including the associated data).
   *
   * @param message
   *          The JMS message
   * @return The data array to be used by the server interface
   * @throws AppException
   *           Failure to convert the message into the standard format. In these
   *           cases, an unreadable message exception will be thrown.
   */
  protected abstract Object[] convertMessageToParameters(Message message)
      throws AppException;

  // ___________________________________________________________________________
  /**
   * Retrieve a descriptive name of the destination being read from
   *
   * @return Destination name
   */
  protected abstract String getDestinationName();

  // ___________________________________________________________________________
  /**
   * Returns a custom user id.
   *
   * @param message
   *          The JMS message.
   *
   * @return
   *         The custom user id.
   * @throws AppException
   *           Failure to get the custom user id.
   */
  protected String getCustomUserID(Message message)
      throws AppException {
    // Returns null unless a subclass overrides it, so by default no custom user id is passed on
    // dispatch.
    return null;
  }

  // ___________________________________________________________________________
  /**
   * Processes a received message, marking the transaction for rollback if
   * processing fails.
   */
  @Override
  public void onMessage(Message message) {
    // Unique identifier for MDB activity
    String instanceID = "";

    // The message ID is instance state that is set here and cleared at the end. This relies on the
    // container delivering one message at a time to each instance.
    try {
      // Stored first, so the failure log below names this message even if later steps throw.
      setMessageID(message.getJMSMessageID());
      // Derive the instance id
      instanceID = getInstanceID(message);
      if (Trace.atLeast(Trace.kTraceOn)) {
        final LocalisableString localisableMessage = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_INF_PROCESSING_MESSAGE_START_WITH_INSTANCE_ID);

        localisableMessage.arg(getMessageID());
        localisableMessage.arg(getDestinationName());
        localisableMessage.arg(instanceID);
        Trace.kTopLevelLogger.info(localisableMessage.getMessage());
      }
      // Dispatch message to the normalised client code
      dispatchMessage(message);
    } catch (final Exception e) {
      // Reverse or complain
      final LocalisableString localisableMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_PROCESSING_MESSAGE_FAIL_WITH_INSTANCE_ID);

      localisableMessage.arg(getMessageID());
      localisableMessage.arg(getDestinationName());
      localisableMessage.arg(instanceID);
      Trace.kTopLevelLogger.error(localisableMessage.getMessage(), e);
      // The exception is not rethrown. Failure reaches the container only through rollback of the
      // transaction.
      messageDrivenContext.setRollbackOnly();
    }
    // Report success message
    if (Trace.atLeast(Trace.kTraceOn) && !messageDrivenContext
        .getRollbackOnly()) {
      // Reached only when neither this method nor the dispatched work marked the transaction
      // rollback-only.
      final LocalisableString localisableMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_PROCESSING_MESSAGE_SUCCESSFUL_WITH_INSTANCE_ID);

      localisableMessage.arg(getMessageID());
      localisableMessage.arg(getDestinationName());
      localisableMessage.arg(instanceID);
      Trace.kTopLevelLogger.info(localisableMessage.getMessage());
    }
    // Cleared so that logging with no current message shows the no-message-id text rather than a
    // stale ID.
    setMessageID(null);
  }

  // ___________________________________________________________________________
  /**
   * Derives activity instance-specific id
   *
   * @param message
   *          The message to extract the instance ID from
   * @return The instance ID
   */
  private String getInstanceID(Message message) {
    // Never throws. A message that is not a MapMessage, a failed read, a missing or empty field,
    // or an unlisted message type all yield the text of the missing-parameter message. This value
    // is used only for logging.
    final LocalisableString missingParameterMessage = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_ERR_JMS_MESSAGE_MISSING_PARAMETER);

    try {
      // Unpack the message
      final MapMessage mapMessage = (MapMessage) message;
      final String messageType = message.getJMSType();
      // Workflow enactment or activity execution requires the instance id
      // from the workflow process instance
      if (MessageType.kWorkflowEnactment.equals(messageType)
          || MessageType.kActivityExecution.equals(messageType)) {
        // Acquire the workflow instance id
        final String workflowProcessInstanceDataID = mapMessage
            .getString("WorkflowProcessInstanceID");

        // An empty value is treated the same as a missing one.
        if (!StringUtil.isNullOrEmpty(workflowProcessInstanceDataID)) {
          return workflowProcessInstanceDataID;
        } else {
          missingParameterMessage.arg("WorkflowProcessInstanceID");
        }

        // DP enactments require the instance id from the dp process instance
      } else if (MessageType.kDPEnactment.equals(messageType)) {
        // Acquire the dp instance id
        final String dpProcessInstanceDataID = mapMessage
            .getString("DPProcessInstanceDataID");

        if (!StringUtil.isNullOrEmpty(dpProcessInstanceDataID)) {
          return dpProcessInstanceDataID;
        } else {
          missingParameterMessage.arg("DPProcessInstanceDataID");
        }
      } else if (MessageType.kInvalidateCache.equals(messageType)) {
        // Acquire the cache version number
        final String cacheVersionNumber = mapMessage
            .getString("CacheVersionNumber");

        if (!StringUtil.isNullOrEmpty(cacheVersionNumber)) {
          return cacheVersionNumber;
        } else {
          missingParameterMessage.arg("CacheVersionNumber");
        }
      }
    } catch (final Exception e) {
      // Return message will describe where the search failed
      return missingParameterMessage.getMessage();
    }
    return missingParameterMessage.getMessage();
  }

  // ___________________________________________________________________________
  /**
   * Retrieves the deferred user name from the message
   *
   * @param message
   *          The message to extract the deferred user name from
   * @return The deferred user name
   * @throws AppException
   *           Failure to retrieve the deferred user name from the message
   */
  protected String getDeferredUserName(Message message)
      throws AppException {
    // Unpack the message and prepare to access the deferred user name
    final MapMessage mapMessage = (MapMessage) message;

    // The cast above sits outside the try, so a message that is not a MapMessage fails with
    // ClassCastException rather than AppException. A missing field yields null.
    try {
      // Extract and return the prescribed field name from the message
      return mapMessage.getString("DeferredUserName");
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
  }

  // ___________________________________________________________________________
  /**
   * Dispatch the message to the server through the cached method
   *
   * @param message
   *          The abstract form of the message
   * @throws Exception
   *           Failure to convert or dispatch the message
   */
  private void dispatchMessage(Message message) throws Exception {
    // Convert the message into the parameters sent to the server
    Object[] parameters = convertMessageToParameters(message);

    // Report imminent dispatch to the engine
    if (Trace.atLeast(Trace.kTraceOn)) {
      // Conversion has already succeeded at this point, so a message that fails to convert
      // produces only the failure log in onMessage.
      final LocalisableString localisableMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_DISPATCH);

      localisableMessage.arg(getDestinationName());
      localisableMessage.arg(messageHandler);
      Trace.kTopLevelLogger.info(localisableMessage.getMessage());
    }
    // Push the message onto the server
    cachedMethod.invoke(messageHandler, parameters, getCustomUserID(message),
        getDeferredUserName(message));
  }

  // ___________________________________________________________________________
  /**
   * One-time creation of a message-driven bean. Resolves the message handler
   * and the method used to invoke it.
   */
  @PostConstruct
  public void ejbCreate() {
    // Get the handler name
    messageHandler = getMessageHandler();

    // The handler name must be set before the RMI path, which appends to it. The EJB or RMI choice
    // depends only on runningInAppServer.
    if (Configuration.runningInAppServer()) {
      ejbCreateEJB();
    } else {
      ejbCreateRMI();
    }
  }

  // ___________________________________________________________________________
  /**
   * Preparation of a message-based session bean for RMI-based invocation.
   */
  public void ejbCreateRMI() {
    try {
      // Use the RMI-based implementation of the handler
      messageHandler = messageHandler + "RMI";
      // The handler name gets the RMI suffix, e.g. "X" becomes "XRMI". Each call appends the
      // suffix again.
      final Properties properties = new Properties();

      // Use the CORBA naming service
      properties.put(Context.INITIAL_CONTEXT_FACTORY,
          RMIServer.kNamingFactory);

      // Find out the port that the CORBA tnameserv was started on (or use a
      // default)
      String tnameservPort = Configuration.getProperty(
          "norvora.environment.tnameserv.port");

      if (tnameservPort == null) {
        tnameservPort = "1221";
      }
      properties.put(Context.PROVIDER_URL,
          "iiop" + "://" + "localhost" + ":" + tnameservPort);

      // Look up the home object registered with the tnameserv
      RMIServer.setClientOrbProperties();
      final Context context = new InitialContext(properties);
      final Object object = context.lookup("NorvoraServerRMIHome");

      // We know the object returned above is actually type-compatible with
      // following call so cast is warranted.
      final RMIMethodHome rmiMethodHome = (RMIMethodHome) PortableRemoteObject
          .narrow(object, RMIMethodHome.class);

      // Created once per bean instance and reused for every message it receives.
      cachedMethod = rmiMethodHome.create();
    } catch (final Exception e) {
      // The failure is thrown out of bean creation uncaught, so the bean cannot be created.
      final AppException wrapped = new AppException(
          INFRASTRUCTURE.RUN_ID_LOOKUP_FAIL, e);

      wrapped.arg("NorvoraServerRMIHome");
      wrapped.arg(getDestinationName());
      throw new AppRuntimeException(wrapped);
    }
  }

  // ___________________________________________________________________________
  /**
   * Preparation of a message-based session bean for EJB-based invocation.
   */
  public void ejbCreateEJB() {
    // The JNDI name of the asynchronous method bean
    final StringBuilder ejbLookup = new StringBuilder();

    try {
      final Context context = new InitialContext();

      // The name is built before the vendor branch, and on failure the catch reports whatever part
      // of it was built.
      getAsyncMethodBeanHomeName(context, ejbLookup);

      // For vendor "WLP" (any case), the object found is a local bean that exchanges serialized
      // bytes, so it is wrapped. Otherwise it is used as an AsyncMethod directly.
      if ("WLP".equalsIgnoreCase(Configuration.getASVendor())) {

        Object homeEJB = context.lookup(ejbLookup.toString());

        cachedMethod = new AsyncMethodLocalWrapper(
            (AsyncMethodLocal) homeEJB);
      } else {
        cachedMethod = (AsyncMethod) context.lookup(
            ejbLookup.toString());
      }
      context.close();
    } catch (final Exception e) {
      final AppException wrapped = new AppException(
          INFRASTRUCTURE.RUN_ID_LOOKUP_FAIL, e);

      wrapped.arg(ejbLookup.toString());
      wrapped.arg(getDestinationName());
      throw new AppRuntimeException(wrapped);
    }
  }

  // ___________________________________________________________________________
  /**
   * A get method to retrieve the message Id associated with the message being
   * processed. Implemented for the use of the decendents of the
   * NorvoraDestinationMDB.
   *
   * @return message Id.
   */
  protected String getMessageID() {
    // A null or empty ID returns the no-message-id constant's text, so log arguments are never
    // null.
    if (StringUtil.isNullOrEmpty(messageID)) {
      return INFRASTRUCTURE.LOG_ID_ERR_JMS_NO_MESSAGE_ID.toString();
    } else {
      return messageID;
    }
  }

  // ___________________________________________________________________________
  /**
   * Retrieves/constructs the JNDI name of the AsyncMethod bean for invocation
   *
   * @param context
   *          The container context to be searched
   * @param ejbLookup
   *          The buffer to use for building up the context
   * @throws NamingException
   *           Thrown if there is an error with JNDI lookup
   */
  private void getAsyncMethodBeanHomeName(Context context,
      final StringBuilder ejbLookup)
      throws NamingException {

    if ("WLP".equalsIgnoreCase(Configuration.getASVendor())) {
      // With application name "app" and module name "mod", this gives
      // "java:global/app/mod/AsyncMethod!" followed by the AsyncMethodLocal class name.
      ejbLookup.append("java:global/")
          .append(context.lookup("curamejb/ApplicationName"));
      ejbLookup.append("/").append(context.lookup("curamejb/ModuleName"));
      ejbLookup.append("/AsyncMethod!" + AsyncMethodLocal.class.getName());
    } else {
      ejbLookup.append("curamejb/AsyncMethodHome");
    }

  }

  // ___________________________________________________________________________
  /**
   * A set method to record/clear the message Id associated with the message
   * being processed.
   *
   * @param messageID
   *          A message Id.
   */
  private void setMessageID(String messageID) {
    this.messageID = messageID;
  }

  // ___________________________________________________________________________
  /**
   * Sets the message driven context, for cases where it is not injected by
   * the container.
   *
   * @param context
   *          the context to set
   */
  public void setContext(MessageDrivenContext context) {
    // Without injection or this setter, onMessage throws NullPointerException on its first
    // failure, or after each message when tracing is on.
    messageDrivenContext = context;
  }
}
