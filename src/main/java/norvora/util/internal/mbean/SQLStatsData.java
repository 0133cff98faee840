package norvora.util.internal.mbean;

import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A POJO class containing all of the SQL statistics which are captured by a
 * Norvora server.
 *
 */
class SQLStatsData {

  /** Mapping of recorded SQL statistics for by SQL statement. */
  private final ConcurrentHashMap<String, SQLData> sqlStats =
      new ConcurrentHashMap<String, SQLData>();

  /**
   * POJO class containing all of the statistics for each SQL call captured by
   * the Norvora server.
   *
   */
  static class SQLData {

    /** SQL statement elapsed time statistics. */
    private final NumericCounterStatisticsAggregator elapsedTimeStats;

    /** Number of rows returned by the SQL statement. */
    private final NumericCounterStatisticsAggregator numberOfRowsReturned;

    /** Number of times the SQL call was a query cache hit. */
    private final AtomicLong queryCacheHits = new AtomicLong(0);

    /**
     * Default c'tor which creates all the requisite fields.
     */
    SQLData() {

      this.elapsedTimeStats = new NumericCounterStatisticsAggregator();
      this.numberOfRowsReturned = new NumericCounterStatisticsAggregator();
    }

    /**
     * Returns the statistics for the SQL statements elapsed times being
     * recorded.
     *
     * @return the statistics for the SQL statements elapsed times.
     */
    NumericCounterStatistics getElapsedTimeStats() {

      return this.elapsedTimeStats.getAll();
    }

    /**
     * Returns the statistics for the number of rows returned by the SQL
     * statement.
     *
     * @return the statistics for the number of rows returned by the SQL
     *         statement.
     */
    NumericCounterStatistics getNumberOfRowsReturnedStats() {

      return this.numberOfRowsReturned.getAll();
    }

    /**
     * The number of times the SQL call was a query cache hit.
     *
     * @return number of times the SQL call was a query cache hit.
     */
    long getQueryCacheHits() {

      return this.queryCacheHits.get();
    }

    /**
     * Adds and stores the statistics from some elapsed time and number of rows
     * which was returned by the SQL statement.
     *
     * @param statementElapsedTime The time taken to execute the statement.
     * @param numberOfRecordsReturned The number of records returned by the
     *          statement.
     * @param cacheHit Whether the query resulted in a query cache hit.
     */
    void addStats(final long statementElapsedTime,
      final long numberOfRecordsReturned, final boolean cacheHit) {

      boolean reset = false;

      // The || short-circuits, so if this add returns true, the row count below is not recorded
      // for this call.
      reset = reset || this.elapsedTimeStats.add(statementElapsedTime);

      reset = reset || this.numberOfRowsReturned.add(numberOfRecordsReturned);

      // The cache hit is counted even when a reset is already pending. The reset below then zeroes
      // it, so that hit is lost.
      if (cacheHit) {

        // A negative result means the counter wrapped past Long.MAX_VALUE. It forces the same full
        // reset as the aggregators.
        if (this.queryCacheHits.incrementAndGet() < 0) {

          // long has overflowed.
          reset = true;
        }
      }

      // All three statistics restart together, whichever one triggered it, which keeps them in
      // step.
      if (reset) {

        this.elapsedTimeStats.reset();

        this.numberOfRowsReturned.reset();

        this.queryCacheHits.set(0);
      }
    }

  }

  /**
   * Adds and stores the statistics from some elapsed time and the number of
   * rows returned by a particular SQL statement under the same name.
   *
   * @param sqlText The SQL statement associated with these statistics.
   * @param statementElapsedTime The time taken to execute the statement.
   * @param numberOfRecordsReturned The number of records returned by the
   *          statement.
   * @param cacheHit Whether the query resulted in a query cache hit.
   */
  void addStats(final String sqlText, final long statementElapsedTime,
    final long numberOfRecordsReturned, final boolean cacheHit) {

    // do we already have the SQLData for this SQL statement?
    SQLData data = this.sqlStats.get(sqlText);

    // Entries are keyed by exact SQL text, so statements that differ only in whitespace or literal
    // values get separate entries. A null text throws NullPointerException from ConcurrentHashMap.
    if (data == null) {

      // we do not have a data for this statement so create one.
      data = new SQLData();

      // store it.
      this.sqlStats.put(sqlText, data);

    }
    data.addStats(statementElapsedTime, numberOfRecordsReturned, cacheHit);
  }

  /**
   * Returns all of the SQLData stored by the Norvora server.
   *
   * @return A mapping between the SQL statements and their statistics
   */
  Map<String, SQLData> getSQLStats() {

    // This is a read-only view of the live map, not a snapshot.
    return Collections.unmodifiableMap(this.sqlStats);
  }
}
