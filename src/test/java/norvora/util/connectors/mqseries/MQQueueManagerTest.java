/*
 * Starts an in-memory ActiveMQ broker named mq and points JNDI at it through system properties. A
 * listener answers every message on REQUEST by sending "re: " plus the body to REPLY, with the
 * request's message id as the correlation id. The test then drives MQQueueManager, which finds its
 * factory and queues by JNDI name, first through a request/reply round trip and then through
 * selector reads on the reply queue. The broker and the properties must exist before the manager
 * opens its connection, and they are torn down after all tests.
 */
package norvora.util.connectors.mqseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.test.TestDatabase;

import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MQQueueManager against an embedded ActiveMQ broker found through its JNDI
 * factory: request/reply by correlation id, and a get by selector.
 */
class MQQueueManagerTest {

  /**
   * create=false makes the vm transport join the broker started in startBroker instead of building
   * its own embedded one, so the URL only works after stBroker.start().
   */
  private static final String kBrokerURL = "vm://mq?create=false";

  private static BrokerService stBroker;

  private static Connection stResponder;

  @BeforeAll
  static void startBroker() throws Exception {
    // the settings an AppException's message is read with
    TestDatabase.init();
    stBroker = new BrokerService();
    stBroker.setBrokerName("mq");
    // Nonpersistent and without JMX, so nothing is written to disk, no MBean server is used, and
    // each run starts with empty queues.
    stBroker.setPersistent(false);
    stBroker.setUseJmx(false);
    stBroker.start();
    // The ActiveMQ JNDI factory reads PROVIDER_URL, serves its connection factory as
    // ConnectionFactory, and creates queues on demand under the dynamicQueues/ prefix, which are
    // the names handed to the manager below.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
      ActiveMQInitialContextFactory.class.getName());
    System.setProperty(Context.PROVIDER_URL, kBrokerURL);

    // The other side: answers each request on REPLY, correlated by message id
    stResponder = new ActiveMQConnectionFactory(kBrokerURL).createConnection();
    // Non-transacted with auto acknowledge, so each request leaves REQUEST once the listener
    // returns.
    final Session session = stResponder.createSession(false,
      Session.AUTO_ACKNOWLEDGE);
    final MessageProducer producer = session.createProducer(session
      .createQueue("REPLY"));
    session.createConsumer(session.createQueue("REQUEST")).setMessageListener(
      request -> {
        try {
          final BytesMessage in = (BytesMessage) request;
          final byte[] body = new byte[(int) in.getBodyLength()];
          in.readBytes(body);
          final BytesMessage reply = session.createBytesMessage();
          reply.writeBytes(("re: " + new String(body, StandardCharsets.UTF_8))
            .getBytes(StandardCharsets.UTF_8));
          // Copying the request's message id into the correlation id is what ties this reply to
          // its request.
          reply.setJMSCorrelationID(request.getJMSMessageID());
          producer.send(reply);
        } catch (final Exception e) {
          // A listener cannot throw checked JMS exceptions, so failures are rethrown unchecked.
          throw new IllegalStateException(e);
        }
      });
    // Delivery to the listener begins only after start(); until then requests would just wait on
    // REQUEST.
    stResponder.start();
  }

  @AfterAll
  static void stopBroker() throws Exception {
    stResponder.close();
    stBroker.stop();
    // Clearing the JNDI properties keeps later test classes in the same JVM from resolving names
    // against a stopped broker.
    System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    System.clearProperty(Context.PROVIDER_URL);
  }

  @Test
  void requestReplyAndSelectorGet() throws Exception {
    // The factory and queue names are the JNDI names the ActiveMQ context resolves, and bodies
    // travel as BytesMessage encoded in UTF-8.
    final MQQueueManager mq = new MQQueueManager("test.op",
      "dynamicQueues/REQUEST", "dynamicQueues/REPLY", "ConnectionFactory", 2,
      false, MQQueueManager.kMessageTypeBytesMessage, "UTF-8");
    mq.openConnection();
    try {
      // The accented character checks that UTF-8 is kept both ways: the responder decodes and
      // re-encodes UTF-8, so any other charset would change the reply.
      assertEquals("re: caf\u00e9 42", mq.sendAndReceiveMessage("caf\u00e9 42"));

      // Two messages wait on the reply queue; the selector picks the second
      final Session session = mq.getQueueSession();
      // Sends straight to the manager's reply queue over its own session, so these messages wait
      // there with no request behind them.
      final MessageProducer producer = session.createProducer(mq
        .getQueueReceive());
      for (final String kind : new String[] {"a", "b"}) {
        final BytesMessage message = session.createBytesMessage();
        message.setStringProperty("kind", kind);
        message.writeBytes(("body " + kind).getBytes(StandardCharsets.UTF_8));
        producer.send(message);
      }
      assertEquals("body b", mq.getMessageBySelector("kind = 'b'"));
      // The only kind 'b' message has already been consumed, so a second read finds no match and
      // fails with the timed-out catalog entry instead of returning null.
      final AppException timedOut = assertThrows(AppException.class,
        () -> mq.getMessageBySelector("kind = 'b'"));
      assertEquals(INFRASTRUCTURE.ID_TIMED_OUT_AWAITING_REPLY,
        timedOut.getCatEntry());
      // a message that comes after a time out reaches the next read
      final BytesMessage late = session.createBytesMessage();
      late.setStringProperty("kind", "b");
      late.writeBytes("late b".getBytes(StandardCharsets.UTF_8));
      producer.send(late);
      // The earlier timeout leaves selector reads usable: the late message is found, and the kind
      // 'a' message sent first is still waiting because no read has selected it.
      assertEquals("late b", mq.getMessageBySelector("kind = 'b'"));
      assertEquals("body a", mq.getMessageBySelector("kind = 'a'"));
    } finally {
      // Runs even when an assertion fails, releasing the manager's connection before the broker is
      // stopped.
      mq.close();
    }
  }
}
