package norvora.util.resources;

import org.apache.logging.log4j.Logger;

/**
 * DB to JMS: the transfer of the JMS Lite messages that batch transactions
 * write to the database (see {@link norvora.util.internal.DBtoJMSInterface}).
 * Holds the logger of the transfer and of the HTTP client it uses.
 */
public final class DBtoJMS {

  /** The logger of the DB to JMS transfer. */
  public static final Logger kLogger = TraceLogger.getTraceLogger("Trace.DBtoJMS");

  private DBtoJMS() {
    // Prevent instantiation
  }
}
