package norvora.util.resources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * Gives the named trace loggers, e.g. "Trace.DataAccess.&lt;entity&gt;", children
 * of the top level logger {@link Trace#kTopLevelLogger}.
 */
public final class TraceLogger {

  private TraceLogger() {
    // Prevent instantiation
  }

  /**
   * Returns the named trace logger.
   *
   * @param name The logger name.
   * @return The logger.
   */
  public static Logger getTraceLogger(final String name) {
    return (Logger) LogManager.getLogger(name);
  }
}
