package norvora.util.jms.jmslite.dataaccess;

/**
 * Selects the JMS Lite messages of one kind: those sent from batch
 * transactions (DB to JMS) or the others.
 */
public class DBToJmsIndicatorWrapper {

  /** True for the messages sent from batch transactions. */
  public boolean dbToJmsIndicator;
}
