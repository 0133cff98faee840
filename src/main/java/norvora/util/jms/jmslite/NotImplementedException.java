package norvora.util.jms.jmslite;

import norvora.util.message.INFRASTRUCTURE;

/**
 * Thrown by the JMS Lite provider for the parts of the JMS API that it does
 * not implement.
 */
public class NotImplementedException extends RuntimeException {

  /**
   * The fixed serialVersionUID for this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with the catalog text for an unimplemented JMS Lite
   * method.
   */
  public NotImplementedException() {
    super(INFRASTRUCTURE.LOG_ID_JMSLITE_UNIMPLEMENTED_METHOD.toString());
  }
}
