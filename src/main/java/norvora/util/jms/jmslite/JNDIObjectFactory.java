package norvora.util.jms.jmslite;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * Stores the JMS Lite administered objects in a naming context (the
 * file-system context of JMS Lite) as references, and rebuilds the connection
 * factory or the destination from its reference on lookup.
 */
public class JNDIObjectFactory implements ObjectFactory {

  /** The address type of the destination name in a reference. */
  private static final String kDestinationAddressType = "destination";

  /**
   * Returns the reference under which a JMS Lite administered object is bound.
   *
   * @param object
   *          The connection factory or destination.
   * @param destinationName
   *          The destination name; empty for a connection factory.
   * @return The reference, naming this class as its factory.
   */
  public static Reference getReference(final Object object,
    final String destinationName) {

    return new Reference(object.getClass().getName(),
      new StringRefAddr(kDestinationAddressType, destinationName),
      JNDIObjectFactory.class.getName(), null);
  }

  /**
   * Rebuilds a JMS Lite connection factory or destination from its reference.
   *
   * @return The object, or null when the reference is not one of JMS Lite's.
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
    Hashtable<?, ?> environment) {

    if (!(obj instanceof Reference)) {
      return null;
    }
    final Reference reference = (Reference) obj;
    final String className = reference.getClassName();

    if (JMSLiteConnectionFactory.class.getName().equals(className)) {
      return new JMSLiteConnectionFactory();
    }
    if (JMSLiteDestination.class.getName().equals(className)) {
      final RefAddr address = reference.get(kDestinationAddressType);
      return new JMSLiteDestination((String) address.getContent());
    }
    return null;
  }
}
