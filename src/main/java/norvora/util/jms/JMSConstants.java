package norvora.util.jms;

import norvora.util.resources.Configuration;

import javax.jms.Session;

/**
 * Defines certain constants which are required in order to provide JMS
 * messaging.
 */
public interface JMSConstants {

  /**
   * The prefix used for all of the JNDI names.
   */
  static final String kJMSJNDIPrefix = "jms/";

  /**
   * The property prefix used for JMS properties.
   */
  static final String kJMSPropertyPrefix = "norvora.jms.";

  /**
   * JNDI name of the queue connection factory.
   */
  static final String kQueueConnectionFactoryName =
    kJMSJNDIPrefix + "NorvoraQueueConnectionFactory";

  /**
   * JNDI name of the topic connection factory.
   */
  static final String kTopicConnectionFactoryName =
    kJMSJNDIPrefix + "NorvoraTopicConnectionFactory";

  /**
   * JMS extended property which can be set by the JMS provider to indicate the
   * number of times this message has been redelivered.
   */
  static final String kJMSXDeliveryCount = "JMSXDeliveryCount";

  /**
   * Default transacted mode - not transacted.
   */
  static final boolean kTransactedDefault = false;

  /**
   * Default acknowledgement mode - currently is AUTO_ACKNOWLEDGE mode
   */
  static final int kAcknowledgeModeDefault = Session.AUTO_ACKNOWLEDGE;

  /**
   * Async method redirection beans.
   */
  static final String kAsyncMethodBeanHomeName = "curamejb/AsyncMethodHome";

  /**
   * Implementation of these queues should be defined in your environment
   * JMS provider.
   */
  static final String kWorkflowEnactmentQueueName = "WorkflowEnactment";

  /**
   * Error queue shared by both WorkflowEnactment and WorkflowActivity in kErrorQueueNames, and its
   * own failures go on to the dead message queue. With the prefix its JNDI name is
   * "jms/WorkflowError".
   */
  static final String kWorkflowErrorQueueName = "WorkflowError";

  /**
   * This is the same string as the name of MessageType.kDPEnactment, just as WorkflowEnactment
   * matches MessageType.kWorkflowEnactment, so renaming only one side leaves the two differing.
   * Its failures are routed to DPError.
   */
  static final String kDPEnactmentQueueName = "DPEnactment";

  /**
   * Error queue for DPEnactment only, served by DPErrorMDB. Like WorkflowError, it is itself
   * mapped to the dead message queue, so a failure on an error queue moves one step further and
   * stops there.
   */
  static final String kDPErrorQueueName = "DPError";

  /**
   * The value is "WorkflowActivity", not the constant's name, and it equals the name of
   * MessageType.kActivityExecution. It has no error queue of its own, since kErrorQueueNames sends
   * its failures to WorkflowError.
   */
  static final String kActivityQueueName = "WorkflowActivity";

  /**
   * This is a topic, so it has no row in kQueueNames or kErrorQueueNames. It differs from
   * kCacheInvalidationTopicName, whose value is "NorvoraCacheInvalidationTopic", and the two
   * strings are not interchangeable.
   */
  static final String kInvalidateCacheTopicName = "InvalidateCache";

  /**
   * End of every error chain: it appears only as a target in kErrorQueueNames, never as a source,
   * and kQueueNames gives it no message-driven bean. Its failures therefore have nowhere further
   * to be routed by these tables.
   */
  static final String kDeadMessageQueueName = "NorvoraDeadMessageQueue";

  /**
   * JMS Queue names and Message-Driven Bean class names mappings.  Define a
   * new entry here to add in a new queue. 1st column is message driven bean
   * 2nd column is queue
   */
  static final String[][] kQueueNames =
    { { WorkflowEnactmentMDB.class.getName(), kJMSJNDIPrefix + kWorkflowEnactmentQueueName },
      { WorkflowErrorMDB.class.getName(), kJMSJNDIPrefix + kWorkflowErrorQueueName },
      { DPEnactmentMDB.class.getName(), kJMSJNDIPrefix + kDPEnactmentQueueName },
      { DPErrorMDB.class.getName(), kJMSJNDIPrefix + kDPErrorQueueName },
      { WorkflowActivityMDB.class.getName(), kJMSJNDIPrefix + kActivityQueueName }};

  /**
   * Error queues mapping. kErrorQueueNames[x][0] (queue) ->
   * kErrorQueueNames[x][1] (its error queue)
   */
  static final String[][] kErrorQueueNames =
    { { kJMSJNDIPrefix + kWorkflowEnactmentQueueName,
        kJMSJNDIPrefix + kWorkflowErrorQueueName },
      { kJMSJNDIPrefix + kActivityQueueName,
        kJMSJNDIPrefix + kWorkflowErrorQueueName },
      { kJMSJNDIPrefix + kDPEnactmentQueueName,
        kJMSJNDIPrefix + kDPErrorQueueName },
      { kJMSJNDIPrefix + kWorkflowErrorQueueName,
        kJMSJNDIPrefix + kDeadMessageQueueName },
      { kJMSJNDIPrefix + kDPErrorQueueName,
        kJMSJNDIPrefix + kDeadMessageQueueName }
    };

  /**
   * The full "package" and "method" name for the cache invalidation method
   * which will receive cache invalidation messages.
   */
  static final String kCacheInvalidationHandlerMethod =
    "norvora.util.internal.misc.intf.ClusterSafeReloadCache.handleCacheInvalidationMessage";

  /**
   * The full "package" and "method" name for the ruleSet cache invalidation
   * method which will receive ruleset cache invalidation messages.
   */
  static final String kRuleSetCacheInvalidationHandlerMethod =
    "norvora.util.internal.misc.intf.ClusterSafeReloadCache.handleRuleSetCacheInvalidationMessage";

  /**
   * The class that should be used by the MDB to handle a workflow enactment
   * message. Refers to a class that contains methods for handling a workflow
   * enactment message and a workflow error.
   */
  static final String kWorkflowQueueHandlerClass =
    "norvora.util.internal.workflow.intf.WorkflowQueueHandler";

  /**
   * The class that should be used by the MDB to handle the message for
   * executing activities, when workflow enactment and activity execution are
   * asynchronous from one another.
   */
  static final String kActivityExecutionHandlerClass =
    "norvora.util.internal.workflow.intf.WorkflowActivityQueueHandler";

  /**
   * The full "package", "class" and "method" name for the workflow enactment
   * method which will receive the messages.
   */
  static final String kWorkflowEnactmentHandlerMethod =
    kWorkflowQueueHandlerClass + ".handleWorkflowEnactmentMessage";

  /**
   * The full "package", "class" and "method" name for the workflow error
   * method.
   */
  static final String kWorkflowErrorHandlerMethod =
    kWorkflowQueueHandlerClass + ".handleWorkflowError";

  /**
   * The class that should be used by the MDB to handle a DP message.
   * Refers to a class that contains methods for handling a DP enactment
   * message and a DP error.
   */
  static final String kDPQueueHandlerClass =
    "norvora.util.internal.deferredprocessing.intf.DPQueueHandler";

  /**
   * The full "package", "class" and "method" name for the DP enactment method
   * which will receive the messages.
   */
  static final String kDPEnactmentHandlerMethod =
    kDPQueueHandlerClass + ".handleDPEnactmentMessage";

  /**
   * The full "package", "class" and "method" name for the DP error method.
   */
  static final String kDPErrorHandlerMethod =
    kDPQueueHandlerClass + ".handleDPError";

  /**
   * The full "package", "class" and "method" name for the activity execution
   * method which will receive the activity messages.
   */
  static final String kActivityExecutionHandlerMethod =
    kActivityExecutionHandlerClass + ".handleActivityMessage";

  /**
   * The name of the topic used to send messages to invalidate a cache.
   */
  static final String kCacheInvalidationTopicName =
    "NorvoraCacheInvalidationTopic";

  /**
   * The name of the user property which can be used to carry the name of the
   * deferred process to be started in a deferred processing message.
   */
  static final String kDPProcessNameProperty = "DPProcessName";

  /**
   * Property name of the DP process instance data id.
   */
  static final String kDPProcessInstanceDataIDProperty =
    "DPProcessInstanceDataID";

  /**
   * Property name of the DP process instance id.
   */
  static final String kDPProcessInstanceIDProperty = "DPProcessInstanceID";

  /**
   * The name of the user property which can be used to carry the name of the
   * workflow process to be started in a workflow message.
   */
  static final String kWorkflowProcessNameProperty = "WorkflowProcessName";

  /**
   * The name of the user property which can be used to carry the cache
   * invalidation scope.
   */
  static final String kInvalidationScope = "invalidationScope";

  /**
   * Property name of the Workflow process instance id.
   */
  static final String kWorkflowProcessInstanceIDProperty =
    "WorkflowProcessInstanceID";

  /**
   * Property name of the Workflow activity instance id.
   */
  static final String kWorkflowActivityInstanceIDProperty =
    "WorkflowActivityInstanceID";

  /**
   * Property name of the Workflow Iteration id.
   */
  static final String kWorkflowIterationIDProperty = "WorkflowIterationID";

  /**
   * Property name of the Workflow message type.
   */
  static final String kWorkflowMessageTypeProperty = "WorkflowMessageType";

  /**
   * Property name of the number of dead message queue retries.
   */
  static final String kFailedMessageManualRetryCountProperty =
    "FailedMessageManualRetryCount";

  /**
   * Parameter that carries the cache version number.
   */
  static final String kCacheVersionNumberParam = "CacheVersionNumber";

  /**
   * Parameter that carries the name of the cache to remove.
   */
  static final String kCacheNameParam = "CacheName";

  /** Location of the JMSLite binding file. */
  public static final String kJMSLiteBindingFileLocation =
    Configuration.getJMSLiteBindingLocation();

  /** Error Handler tag. */
  public static final String kErrorHandler = "ErrorHandler";

  /** Sender's user name. */
  public static final String kDeferredUserName = "DeferredUserName";
}
