package norvora.util.jms.jmslite;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Implements the {@link Session} interface for JMS Lite: it creates message
 * producers, map messages and text messages. A message sent through one of its
 * producers is a row of the JMS Lite message table, written in the caller's
 * transaction. The other session operations are not supported by JMS Lite and
 * throw {@link NotImplementedException}.
 */
public class JMSLiteSession implements Session {

  /**
   * {@inheritDoc}
   */
  public MessageProducer createProducer(Destination destination)
    throws JMSException {
    return new JMSLiteMessageProducer(destination);
  }

  /**
   * {@inheritDoc}
   */
  public MapMessage createMapMessage() throws JMSException {
    return new JMSLiteMapMessage();
  }

  /**
   * {@inheritDoc}
   */
  public TextMessage createTextMessage() throws JMSException {
    return new JMSLiteTextMessage();
  }

  /** Not supported by JMS Lite. */
  public BytesMessage createBytesMessage() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public Message createMessage() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public ObjectMessage createObjectMessage() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public StreamMessage createStreamMessage() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public TextMessage createTextMessage(String text) throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public boolean getTransacted() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public int getAcknowledgeMode() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void commit() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void rollback() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void close() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void recover() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public MessageListener getMessageListener() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void setMessageListener(MessageListener listener) throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void run() {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public MessageConsumer createConsumer(Destination destination)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public MessageConsumer createConsumer(Destination destination,
    String messageSelector)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public MessageConsumer createConsumer(Destination destination,
    String messageSelector, boolean noLocal)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public Queue createQueue(String queueName) throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public Topic createTopic(String topicName) throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public TopicSubscriber createDurableSubscriber(Topic topic, String name,
    String messageSelector, boolean noLocal)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public TemporaryQueue createTemporaryQueue() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public TemporaryTopic createTemporaryTopic() throws JMSException {
    throw new NotImplementedException();
  }

  /** Not supported by JMS Lite. */
  public void unsubscribe(String name) throws JMSException {
    throw new NotImplementedException();
  }
}
