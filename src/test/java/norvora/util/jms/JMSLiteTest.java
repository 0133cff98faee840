/*
 * Exercises JMS Lite end to end. Messages are written by NorvoraDestination inside a
 * TestTransaction, kept as rows of JMSLITEMESSAGE, and consumed by driving a JMSLiteEngine's
 * non-public start and processQueues methods through reflection. Setup in bind starts the RMI
 * server on a free loopback port. It also attaches a writer appender to the top trace logger so
 * handler output can be asserted as text, and binds the connection factory and queue in a
 * file-system JNDI context. Each test begins with an empty message table, and readQueue and
 * holdsInstance then inspect the rows that remain.
 */
package norvora.util.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.dataaccess.ReadmultiOperation;
import norvora.util.invoke.RMIServer;
import norvora.util.jms.jmslite.JMSLiteConnectionFactory;
import norvora.util.jms.jmslite.JMSLiteDestination;
import norvora.util.jms.jmslite.JMSLiteEngine;
import norvora.util.jms.jmslite.dataaccess.DBToJmsIndicatorWrapper;
import norvora.util.jms.jmslite.dataaccess.JMSLiteDataAccessFactory;
import norvora.util.jms.jmslite.dataaccess.JMSLiteMessageDtls;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JMS Lite: a message sent through NorvoraDestination is a row of the message
 * table once its transaction commits, and the engine's delivery loop takes it;
 * the engine's MDBs dispatch through the Norvora server (started here on a
 * free loopback port, authorisation off) to the DPQueueHandler and workflow
 * stand-ins.
 */
class JMSLiteTest {

  /**
   * Prefixed JNDI name of the enactment queue; it is also the destination stored on each row sent
   * there.
   */
  private static final String kQueue =
    JMSConstants.kJMSJNDIPrefix + JMSConstants.kDPEnactmentQueueName;

  /** What the trace loggers log, the stand-in's receipts among it. */
  private static final StringWriter kLog = new StringWriter();

  /** Binds the connection factory and the queue as the engine's start does. */
  @BeforeAll
  static void bind() throws Exception {
    // Port 0 picks a free loopback port; only its number is kept, in the system property, before
    // the socket closes.
    try (ServerSocket free = new ServerSocket(0, 1,
      InetAddress.getLoopbackAddress())) {
      System.setProperty("norvora.environment.tnameserv.port",
        String.valueOf(free.getLocalPort()));
    }
    System.setProperty("norvora.security.disable.authorisation", "true");
    TestDatabase.init();
    // Integer.getInteger reads back the port just stored as a system property.
    RMIServer.start(Integer.getInteger("norvora.environment.tnameserv.port"));
    // The appender writes every event it receives into kLog; it has to be started before it
    // accepts events.
    final WriterAppender appender = WriterAppender.createAppender(null, null,
      kLog, "JMSLiteTest", false, true);
    appender.start();
    ((Logger) Trace.kTopLevelLogger).addAppender(appender);
    // With the top trace logger at INFO, events at INFO and above reach kLog.
    Configurator.setLevel(Trace.kTopLevelLogger.getName(), Level.INFO);
    // A bindings location given from outside is kept; otherwise bindings go under target in the
    // working directory.
    if (System.getProperty("norvora.environment.bindings.location") == null) {
      System.setProperty("norvora.environment.bindings.location",
        new File("target/jmslite-bindings").getAbsolutePath());
    }
    // mkdirs also creates missing parents and does nothing when the directory already exists.
    new File(JMSConstants.kJMSLiteBindingFileLocation).mkdirs();
    final Properties environment = new Properties();
    environment.put(Context.INITIAL_CONTEXT_FACTORY,
      "com.sun.jndi.fscontext.RefFSContextFactory");
    environment.put(Context.PROVIDER_URL,
      "file:" + JMSConstants.kJMSLiteBindingFileLocation);
    final Context context = new InitialContext(environment);
    // rebind replaces names left by an earlier run, where bind would fail on an existing name.
    context.rebind(StringUtil.getContextName(
      JMSConstants.kQueueConnectionFactoryName), new JMSLiteConnectionFactory());
    context.rebind(StringUtil.getContextName(kQueue),
      new JMSLiteDestination(kQueue));
    context.close();
  }

  @BeforeEach
  void emptyQueues() throws Exception {
    // Removes rows from other tests so each test counts only the messages it sends.
    TestDatabase.execute("DELETE FROM JMSLITEMESSAGE");
  }

  @Test
  void sentMessageIsARowAfterCommitAndNoneAfterRollback() throws Exception {
    // 101 is committed and 102 rolled back, so exactly one row, for 101, is expected.
    send(101, true);
    send(102, false);

    final List<JMSLiteMessageDtls> rows = readQueue();
    assertEquals(1, rows.size());
    assertEquals(kQueue, rows.get(0).jmsDestination);
    assertEquals("DPEnactment", rows.get(0).jmsType);
    assertTrue(holdsInstance(rows.get(0), 101));
  }

  @Test
  void engineDispatchesTheOldestRowThroughTheServerToTheHandler()
    throws Exception {
    send(301, true);
    send(302, true);

    // One pass of the delivery loop handles only the oldest row, 301, so 302 is still queued
    // afterwards.
    processQueues(startedEngine(), 1);

    // The whole log is the failure message, showing what was logged when the expected line is
    // missing.
    assertTrue(kLog.toString().contains("DPQueueHandler.handleDPEnactmentMessage:"
      + " process TestProcess, instance data 301, deferred user unauthenticated"),
      kLog.toString());
    final List<JMSLiteMessageDtls> rows = readQueue();
    assertEquals(1, rows.size());
    assertTrue(holdsInstance(rows.get(0), 302));
  }

  @Test
  void failingMessageIsRedeliveredThenMovedToTheErrorQueue() throws Exception {
    // An instance data id that is not a number; the test expects the row to stay on the enactment
    // queue after five passes and to move to the error queue on the sixth.
    send("not a number", true);
    final JMSLiteEngine engine = startedEngine();

    processQueues(engine, 5);
    assertEquals(kQueue, readQueue().get(0).jmsDestination);
    processQueues(engine, 1);

    final List<JMSLiteMessageDtls> rows = readQueue();
    assertEquals(1, rows.size());
    assertEquals(JMSConstants.kJMSJNDIPrefix + JMSConstants.kDPErrorQueueName,
      rows.get(0).jmsDestination);
  }

  @Test
  void workflowMessagesReachTheirHandlersThroughTheServer() throws Exception {
    final JMSLiteEngine engine = startedEngine();
    final Properties enactment = new Properties();
    enactment.setProperty(JMSConstants.kWorkflowProcessInstanceIDProperty, "401");
    final Properties activity = new Properties();
    activity.setProperty(JMSConstants.kWorkflowProcessInstanceIDProperty, "402");
    activity.setProperty(JMSConstants.kWorkflowActivityInstanceIDProperty, "403");
    // Both messages are sent in one transaction, so their rows appear at the same commit; two
    // passes then dispatch them.
    TestTransaction.commit(connection -> {
      send(JMSConstants.kWorkflowEnactmentQueueName,
        MessageType.kWorkflowEnactment, enactment);
      send(JMSConstants.kActivityQueueName, MessageType.kActivityExecution,
        activity);
    });

    processQueues(engine, 2);

    assertTrue(kLog.toString().contains("WorkflowQueueHandler"
      + ".handleWorkflowEnactmentMessage: process instance 401"), kLog.toString());
    assertTrue(kLog.toString().contains("WorkflowActivityQueueHandler"
      + ".handleActivityMessage: process instance 402, activity instance 403"),
      kLog.toString());
    // Once both handlers have run, no row is left in the table.
    assertTrue(readQueue().isEmpty());
  }

  /** An engine started as its main starts it. */
  private static JMSLiteEngine startedEngine() throws Exception {
    // The constructor and start are not public, so setAccessible is needed to create and start the
    // engine as its main would.
    final Constructor<JMSLiteEngine> constructor =
      JMSLiteEngine.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    final JMSLiteEngine engine = constructor.newInstance();
    final Method start = JMSLiteEngine.class.getDeclaredMethod("start");
    start.setAccessible(true);
    start.invoke(engine);
    return engine;
  }

  /** Runs the engine's delivery loop a number of times. */
  private static void processQueues(final JMSLiteEngine engine,
    final int times) throws Exception {
    // Each invoke is one pass of the delivery loop; the tests count passes to control how many
    // rows are handled.
    final Method processQueues =
      JMSLiteEngine.class.getDeclaredMethod("processQueues");
    processQueues.setAccessible(true);
    for (int i = 0; i < times; i++) {
      processQueues.invoke(engine);
    }
  }

  /** Sends a DP enactment message in a transaction and ends it. */
  private static void send(final Object instanceDataID, final boolean commit)
    throws Exception {
    final Properties fields = new Properties();
    fields.setProperty(JMSConstants.kDPProcessNameProperty, "TestProcess");
    fields.setProperty(JMSConstants.kDPProcessInstanceDataIDProperty,
      String.valueOf(instanceDataID));
    // The work calls the three-argument send; TestTransaction's commit or rollback then decides
    // whether the row persists.
    final TestTransaction.Work work = connection -> send(
      JMSConstants.kDPEnactmentQueueName, MessageType.kDPEnactment, fields);
    if (commit) {
      TestTransaction.commit(work);
    } else {
      TestTransaction.rollback(work);
    }
  }

  /** Sends a message to a queue in the current transaction. */
  private static void send(final String queueName, final MessageType type,
    final Properties fields) throws Exception {
    // Opens, sends and closes in that order inside whatever transaction the caller has running.
    final NorvoraDestination destination = new NorvoraDestination(
      JMSConstants.kJMSJNDIPrefix + queueName,
      JMSConstants.kQueueConnectionFactoryName);
    destination.openConnection();
    destination.sendParameterizedMessage(type, fields);
    destination.closeConnection();
  }

  /** Reads the queued messages, oldest first. */
  private static List<JMSLiteMessageDtls> readQueue() throws Exception {
    final List<JMSLiteMessageDtls> rows = new ArrayList<>();
    // Reads in its own committed transaction; each row is converted to a JMSLiteMessageDtls and
    // appended in the order the reader supplies it.
    TestTransaction.commit(connection -> JMSLiteDataAccessFactory.newInstance()
      .readAllByType(new DBToJmsIndicatorWrapper(),
        new ReadmultiOperation<Object>() {
          @Override
          public boolean operation(final Object row) {
            rows.add(JMSLiteDataAccessFactory.newInstance().convert(row));
            return true;
          }
        }));
    return rows;
  }

  /** Whether the tab delimited map body of a row holds the instance id. */
  private static boolean holdsInstance(final JMSLiteMessageDtls row,
    final long instanceDataID) {
    // Matching the key, a tab, the id and a trailing tab keeps 101 from matching a body holding
    // 1010.
    return row.body.contains(JMSConstants.kDPProcessInstanceDataIDProperty
      + "\t" + instanceDataID + "\t");
  }
}
