package norvora.util.internal.mbean;

import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A POJO class to store the BPO related JMX statistics on a Norvora server. This
 * is private to package along with {@link BPOMethodData} which is the inner
 * POJO class, for the same reason.
 *
 */
class BPOMethodStatsData {

  // collection of BPO method statistics
  private final ConcurrentHashMap<String, BPOMethodData> bpoMethodDataMap =
      new ConcurrentHashMap<String, BPOMethodData>();

  /**
   * Methods to retrieve all of the BPO method statistics being held by the
   * Norvora server.
   *
   * @return A collection of BPO method statistics.
   */
  Map<String, BPOMethodData> getBPOMethodStats() {

    // This is a read-only view over the live map, not a copy. Entries added later show up, and the
    // BPOMethodData values inside are still the ones being updated.
    return Collections.unmodifiableMap(bpoMethodDataMap);
  }

  /**
   * BPO method statistics inner POJO class.
   */
  static class BPOMethodData {

    /** Elapsed times for each of the successful BPO method invocations. */
    private final NumericCounterStatisticsAggregator elapsedTime;

    /** number of unsuccessful BPO method calls. */
    private final AtomicLong numberOfFailedCalls = new AtomicLong(0);

    /**
     * Default c'tor creating a new {@link NumericCounterStatisticsAggregator}.
     */
    BPOMethodData() {

      elapsedTime = new NumericCounterStatisticsAggregator();
    }

    /**
     * Statistics for the elapsed time for each of the the successful BPO method
     * invocations.
     *
     * @return statistics for the elapsed time for each of the the successful
     *         BPO method invocations.
     */
    NumericCounterStatistics getElapsedTimeStats() {

      return elapsedTime.getAll();
    }

    /**
     * number of unsuccessful BPO method calls.
     *
     * @return number of unsuccessful BPO method calls.
     */
    long getNumberOfFailedCalls() {

      return numberOfFailedCalls.get();
    }

    /**
     * Number of all the BPO method calls.
     *
     * @return the total number of times this particular method has been
     *         invoked.
     */
    long getNumberOfInvocations() {

      // The total is failures plus successful samples. For example, 3 failures and 7 timed
      // successes give 10. Failed calls never reach elapsedTime, so no call is counted twice.
      return numberOfFailedCalls.get() + elapsedTime.getNumberOfSamples();
    }

    /**
     * Adds and stores the statistics from some elapsed time and whether the
     * call failed.
     *
     * @param elapsedTime The time to add to the statistics.
     * @param callFailed Whether this call failed or not.
     */
    void addStats(final long elapsedTime, final boolean callFailed) {

      // The || short-circuits, so a failed call never reaches add and elapsed times cover
      // successes only. A true result from add zeroes the failed count.
      final boolean reset = !callFailed && this.elapsedTime.add(elapsedTime);

      if (reset) {

        // reset method call failed count
        this.numberOfFailedCalls.set(0);
      }
      if (callFailed) {
        // A negative result means the count wrapped past Long.MAX_VALUE. Only the elapsed-time
        // statistics are reset here.
        if (this.numberOfFailedCalls.incrementAndGet() < 0) {

          // On long overflow reset the stats.
          this.elapsedTime.reset();
        }
      }
    }

  }

  /**
   * Adds and stores the statistics from some elapsed time for some particular
   * BPO method.
   *
   * @param bpoMethod The BPO method associated with the added statistics.
   * @param elapsedTime The time to add to the statistics.
   * @param callFailed Whether this call failed or not.
   */
  void addStats(final String bpoMethod, final long elapsedTime,
      final boolean callFailed) {

    // Check whether we already have stats for this bpo method.
    BPOMethodData bpoMethodData = bpoMethodDataMap.get(bpoMethod);

    // ConcurrentHashMap rejects null keys, so a null method name throws NullPointerException. The
    // first call for a name creates its entry.
    if (bpoMethodData == null) {

      // we do not have one, so create one.
      bpoMethodData = new BPOMethodData();

      // store it
      bpoMethodDataMap.put(bpoMethod, bpoMethodData);
    }

    bpoMethodData.addStats(elapsedTime, callFailed);
  }
}
