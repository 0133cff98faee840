package norvora.util.jms.jmslite;

import norvora.util.jms.JMSConstants;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.message.MessageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/** Implements the {@link Connection} interface and ensures that sessions are
 * created without a reference to a connection. If sessions are to be created
 * with a reference to a connection it will implement the interface
 * <code>ConnectionConsumer</code>. This is a J2EE concept so will
 * not be required in Norvora.
 */
public class JMSLiteConnection implements Connection {

  /**
   * List of strings that the provider recognizes that are supported properties.
   */
  private static Vector<String> stJMSXSupportedPropertyNames =
    new Vector<String>();

  static {
    // This is the only JMSX property the provider advertises through getJMSXPropertyNames. The
    // vector is static, so every connection reports the same list.
    stJMSXSupportedPropertyNames.add(JMSConstants.kJMSXDeliveryCount);
  }

  /**
   * Major version number of the JMS specification.
   */
  private static final int kJMSMajorVersion = 1;

  /**
   * Minor version number of the JMS specification.
   */
  private static final int kJMSMinorVersion = 1;

  /**
   * Name of the JMS provider.
   */
  private static final String kJMSProviderName = "Norvora JMSLite Provider 1.1";

  /**
   * Major version number of the provider.
   */
  private static final int kProviderMajorVersion = 1;

  /**
   * Minor version number of the provider.
   */
  private static final int kProviderMinorVersion = 1;

  static class JMSLiteConnectionMetaData implements ConnectionMetaData {

    public int getJMSMajorVersion() {
      return kJMSMajorVersion;
    }

    public int getJMSMinorVersion() {
      return kJMSMinorVersion;
    }

    public String getJMSVersion() {
      // Built from the constants, giving "1.1"; getProviderVersion does the same.
      return kJMSMajorVersion + "." + kJMSMinorVersion;
    }

    public String getJMSProviderName() {
      return kJMSProviderName;
    }

    public Enumeration<String> getJMSXPropertyNames() {
      // Enumerates the shared static vector itself, so a name added to it is visible to all
      // metadata objects.
      return stJMSXSupportedPropertyNames.elements();
    }

    public int getProviderMajorVersion() {
      return kProviderMajorVersion;
    }

    public int getProviderMinorVersion() {
      return kProviderMinorVersion;
    }

    public String getProviderVersion() {
      return kProviderMajorVersion + "." + kProviderMinorVersion;
    }

  }

  /**
   * {@inheritDoc}
   *
   * @throws JMSException
   */
  public void close() throws JMSException {
    // nothing to do at this stage
  }

  /**
   * {@inheritDoc}
   */
  public String getClientID() throws JMSException {
    return clientID;
  }

  /**
   * {@inheritDoc}
   */
  public ExceptionListener getExceptionListener() throws JMSException {
    return exceptionListener;
  }

  /**
   * Client ID for this connection.
   */
  private String clientID;

  /**
   * Exception listener for this connection.
   */
  private ExceptionListener exceptionListener;

  /**
   * {@inheritDoc}
   */
  public ConnectionMetaData getMetaData() throws JMSException {
    // A fresh object on each call is enough because it holds no state and reads only the static
    // constants.
    return new JMSLiteConnectionMetaData();
  }

  /**
   * {@inheritDoc}
   */
  public void setClientID(String clientID) throws JMSException {
    this.clientID = clientID;
  }

  /**
   * {@inheritDoc}
   */
  public void setExceptionListener(ExceptionListener exceptionListener)
    throws JMSException {
    // Stored only; nothing in this class ever calls the listener.
    this.exceptionListener = exceptionListener;
  }

  /**
   * {@inheritDoc}
   *
   * @throws JMSException
   */
  public void start() throws JMSException {
    // nothing to do at this stage
  }

  /**
   * {@inheritDoc}
   *
   * @throws JMSException
   */
  public void stop() throws JMSException {
    // nothing to do at this stage
  }

  /**
   * {@inheritDoc}
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
    String subscriptionName, String messageSelector,
    ServerSessionPool sessionPool, int maxMessages) throws JMSException {

    // Two merge arguments, in order: the unsupported method and the interface it belongs to.
    List<String> args = new ArrayList<String>(2);
    args.add("createDurableConnectionConsumer()");
    args.add(Connection.class.getName());
    String message =
      MessageUtil.mergeTextAndArguments(
        INFRASTRUCTURE.LOG_ID_JMS_ILLEGALSTATE.toString(), args);

    // Fully qualified because java.lang.IllegalStateException is otherwise in scope under the same
    // simple name.
    throw new javax.jms.IllegalStateException(message);
  }

  /**
   * {@inheritDoc}
   */
  public ConnectionConsumer createConnectionConsumer(Destination destination,
    String messageSelector, ServerSessionPool serverSessionPool,
    int maxMessages) throws JMSException {
    // Non-durable consumers throw a different exception from the durable case above.
    throw new NotImplementedException();
  }

  /**
   * {@inheritDoc}
   */
  public Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException {
    // transacted and acknowledgeMode are ignored, and the session is given no reference to this
    // connection, so the empty start, stop and close here never affect it.
    return new JMSLiteSession();
  }

}
