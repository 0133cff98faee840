package norvora.util.jms.jmslite.dataaccess;

/**
 * A JMS Lite message: one row of the JMS Lite message table. The property and
 * body maps are held as tab delimited text.
 */
public class JMSLiteMessageDtls {

  /** Unique identifier of the message, the key of the row. */
  public long liteMessageID;

  /** The JMS Lite message kind: MSG, MAP or TXT. */
  public String liteMessageType;

  /** JMSMessageID header. */
  public String jmsMessageID;

  /** JMSType header. */
  public String jmsType;

  /** JMSDestination header: the destination name. */
  public String jmsDestination;

  /** JMSReplyTo header: the destination name. */
  public String jmsReplyTo;

  /** JMSCorrelationID header. */
  public String jmsCorrelationID;

  /** JMSDeliveryMode header. */
  public int jmsDeliveryMode;

  /** JMSPriority header. */
  public int jmsPriority;

  /** JMSTimestamp header, in milliseconds. */
  public long jmsTimestamp;

  /** JMSExpiration header. */
  public long jmsExpiration;

  /** JMSRedelivered header. */
  public boolean jmsRedelivered;

  /** The message properties as tab delimited text. */
  public String properties = "";

  /** The message body: tab delimited text for a map message, else the text. */
  public String body = "";

  /** True for a message sent from a batch transaction (DB to JMS). */
  public boolean dbToJmsIndicator;
}
