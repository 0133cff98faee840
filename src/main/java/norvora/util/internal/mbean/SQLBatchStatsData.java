package norvora.util.internal.mbean;

import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A POJO class which is used to contain all of the SQL statistics for each of
 * the batch processing calls being processed by a Norvora server.
 *
 */
class SQLBatchStatsData {

  // Map containing all of the BatchData indexed by the batch name
  private final ConcurrentHashMap<String, BatchData> batchStats =
      new ConcurrentHashMap<String, BatchData>();

  /**
   * POJO class containing batch data.
   *
   */
  static class BatchData {

    /** batch statement elapsed times. */
    private final NumericCounterStatisticsAggregator elapsedTimeStats;

    /** number of statements in the batch call. */
    private final NumericCounterStatisticsAggregator numberOfStatements;

    /**
     * Default c'tor to create all the requsite fields.
     */
    BatchData() {

      elapsedTimeStats = new NumericCounterStatisticsAggregator();
      numberOfStatements = new NumericCounterStatisticsAggregator();
    }

    /**
     * Gets the batch statement elapsed time statistics.
     *
     * @return the batch statement elapsed time statistics.
     */
    NumericCounterStatistics getElapsedTimeStats() {

      return elapsedTimeStats.getAll();
    }

    /**
     * gets the statistics for the statements in the batch.
     *
     * @return the statistics for the statements in the batch.
     */
    NumericCounterStatistics getNumberOfStatementsStats() {

      return numberOfStatements.getAll();
    }

    /**
     * Adds and stores the statistics from some elapsed time and number of
     * statements which was a part of some batch processing call.
     *
     * @param statementElapsedTime The time taken to execute one statement
     *          within the batch.
     * @param numOfStatements The number of statements that added to the
     *          statistics.
     */
    void addStats(final long statementElapsedTime,
      final long numOfStatements) {

      boolean reset = false;

      // Order matters here. The || short-circuits, so once elapsedTimeStats.add returns true, the
      // statement count for this call is never added.
      reset = reset || this.elapsedTimeStats.add(statementElapsedTime);

      // This runs only when the elapsed-time add returned false.
      reset = reset || this.numberOfStatements.add(numOfStatements);

      // Both aggregators are reset together, whichever one's add returned true, which keeps them
      // paired.
      if (reset) {

        this.elapsedTimeStats.reset();

        this.numberOfStatements.reset();
      }
    }

  }

  /**
   * Adds and stores the statistics from some elapsed time and number of
   * statements which was a part of some batch processing call.
   *
   * @param batchName The name of the batch processing method associated with
   *          the added statistics.
   * @param statementElapsedTime The time to add to the statistics.
   * @param numberOfStatements The number of statements that added to the
   *          statistics.
   */
  void addStats(final String batchName, final long statementElapsedTime,
    final long numberOfStatements) {

    // Check whether we already BatchData for this batch.
    BatchData data = this.batchStats.get(batchName);

    // ConcurrentHashMap rejects null keys, so a null batch name throws NullPointerException. Each
    // distinct batch name gets its own BatchData.
    if (data == null) {

      // we do not have one, create one.
      data = new BatchData();

      // store it
      this.batchStats.put(batchName, data);
    }

    data.addStats(statementElapsedTime, numberOfStatements);
  }

  /**
   * Returns all of the statistics for each of the batch processing calls being
   * handled by the Norvora server.
   *
   * @return a mapping between the batch call method name and it's statistics.
   */
  Map<String, BatchData> getBatchStats() {

    // This is a read-only view of the live map, and its values are the BatchData objects still
    // being updated.
    return Collections.unmodifiableMap(this.batchStats);
  }
}
