package norvora.util.jms.jmslite.dataaccess;

/**
 * The key of a row of the JMS Lite message table.
 */
public class JMSLiteMessageKey {

  /** Unique identifier of the message. */
  public long liteMessageID;

  /** True for a message sent from a batch transaction (DB to JMS). */
  public boolean dbToJmsIndicator;
}
