package norvora.util.jms.jmslite;

import norvora.util.jms.JMSConstants;

/**
 * Defines certain constants which are required in order to provide JMS
 * messaging over JMSLite.
 */
public final class JMSLiteConstants {

  /** JMSMessageID prefix reference which the JMS API uses internally */
  public static final String kJMSMessageIDPrefix = "ID:";

  /**
   * Prevents the class from being instantiated as it only contains static
   * fields.
   */
  private JMSLiteConstants() {
    // avoid instantiation of a utility class
  }

  /** List of queue connection factories */
  final static String[][] kQueueConnections =
    { { JMSLiteConnectionFactory.class.getName(),
        JMSConstants.kQueueConnectionFactoryName } };

}
