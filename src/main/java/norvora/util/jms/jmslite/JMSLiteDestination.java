package norvora.util.jms.jmslite;

import java.io.Serializable;

import javax.jms.Destination;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/** Represents a queue or a topic to which the
 * {@link javax.jms.Message}s are sent or to which they are received from. The
 * {@link javax.jms.Queue} interface is not implemented by this class as
 * JMSLite is only concerned with a {@link Destination} object which is
 * assigned to a {@link javax.jms.Message}. A 'Destination' in a Norvora JMS
 * Client Application corresponds to queue/topic in the JMS Provider's M.I.S.
 */
public class JMSLiteDestination
  implements javax.jms.Destination, Serializable, Referenceable {

  /**
   * The fixed serialVersionUID for this class.
   */
  private static final long serialVersionUID = 1L;

  private final String destination;

  public JMSLiteDestination(String destination) {
    // Stored as given with no check, so a null name is accepted.
    this.destination = destination;
  }

  public String getDestinationName() {
    return destination;
  }

  public String toString() {
    // Yields for example "norvora.util.jms.jmslite.JMSLiteDestination@1b6d3586 : jms/DPError", the
    // identity form from Object followed by the name.
    return super.toString() + " " + ":" + " " + destination;
  }

  public Reference getReference() throws NamingException {
    return JNDIObjectFactory.getReference(this, destination);
  }

}
