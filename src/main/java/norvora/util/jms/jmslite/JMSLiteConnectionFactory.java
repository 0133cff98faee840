package norvora.util.jms.jmslite;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/** Implements the {@link ConnectionFactory} interface and manages the
 * connection to the JMS provider.
 */
public class JMSLiteConnectionFactory
  implements javax.jms.ConnectionFactory, Serializable, Referenceable {

  /**
   * The fixed serialVersionUID for this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  public Connection createConnection() throws JMSException {
    // Each call builds a new connection; nothing is pooled or shared.
    return new JMSLiteConnection();
  }

  /**
   * {@inheritDoc}
   */
  public Connection createConnection(String username, String password)
    throws JMSException {
    // Credentials are ignored, and the result is the same as with no arguments.
    return createConnection();
  }

  /**
   * {@inheritDoc}
   */
  public Reference getReference() throws NamingException {
    return JNDIObjectFactory.getReference(this, "");
  }

}
