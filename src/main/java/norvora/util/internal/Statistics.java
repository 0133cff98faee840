package norvora.util.internal;

import norvora.util.resources.TraceLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Collects the statistics of the calls of one session bean when the property
 * <code>norvora.test.trace.statistics</code> is on: each call is written to
 * the trace log <code>Trace.Statistics</code> with its elapsed time and
 * outcome, and the totals per method are written when flushed.
 */
public final class Statistics {

  /** The trace log the statistics are written to. */
  private static final String kStatisticsCategory = "Trace.Statistics";

  /** Nanoseconds in a millisecond. */
  private static final long kNanosInMilli = 1000000L;

  /** Per method: calls, failed calls, total elapsed nanoseconds. */
  private final Map<String, long[]> totals = new LinkedHashMap<>();

  private Logger logger;

  private String methodName;

  private int numberOfArguments;

  private long startTime;

  private Statistics() {
  }

  /**
   * @return A new statistics collector; call {@link #initialize()} next.
   */
  public static Statistics newInstance() {
    return new Statistics();
  }

  /**
   * Opens the statistics trace log, at a level that writes the statistics.
   */
  public void initialize() {
    Configurator.setLevel(kStatisticsCategory, Level.INFO);
    logger = TraceLogger.getTraceLogger(kStatisticsCategory);
  }

  /**
   * Starts timing a call.
   *
   * @param strMethodName The name the call is traced under.
   * @param arguments The arguments of the call.
   */
  public void startStats(final String strMethodName,
    final Object[] arguments) {
    methodName = strMethodName;
    numberOfArguments = arguments == null ? 0 : arguments.length;
    startTime = System.nanoTime();
  }

  /**
   * Writes the statistics of the call started last and adds them to the
   * totals.
   *
   * @param success Whether the call succeeded.
   */
  public void writeStats(final boolean success) {

    if (methodName == null) {
      return;
    }
    final long elapsed = System.nanoTime() - startTime;
    logger.info(methodName + " (" + numberOfArguments + " arguments) "
      + (success ? "succeeded" : "failed") + " in "
      + (elapsed / kNanosInMilli) + " ms");

    long[] methodTotals = totals.get(methodName);
    if (methodTotals == null) {
      methodTotals = new long[3];
      totals.put(methodName, methodTotals);
    }
    methodTotals[0]++;
    if (!success) {
      methodTotals[1]++;
    }
    methodTotals[2] += elapsed;
    methodName = null;
  }

  /**
   * Writes the totals per method collected since the last flush, and clears
   * them.
   */
  public void flush() {
    for (final Map.Entry<String, long[]> entry : totals.entrySet()) {
      final long[] methodTotals = entry.getValue();
      logger.info(entry.getKey() + ": " + methodTotals[0] + " calls, "
        + methodTotals[1] + " failed, " + (methodTotals[2] / kNanosInMilli)
        + " ms in total, "
        + (methodTotals[2] / methodTotals[0] / kNanosInMilli) + " ms average");
    }
    totals.clear();
  }
}
