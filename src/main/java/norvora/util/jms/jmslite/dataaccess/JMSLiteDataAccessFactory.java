package norvora.util.jms.jmslite.dataaccess;

/**
 * Factory for the data access of the JMS Lite message table.
 */
public final class JMSLiteDataAccessFactory {

  private JMSLiteDataAccessFactory() {
    // Prevent instantiation
  }

  /**
   * Returns the data access of the JMS Lite message table.
   *
   * @return A new {@link JMSLiteDataAccess}.
   */
  public static JMSLiteDataAccess newInstance() {
    return new JMSLiteDataAccess();
  }
}
