package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.transaction.SQLQueryCacheUtil;
import norvora.util.transaction.TransactionInfo;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs batches of prepared statements. If a statement in a batch fails, the
 * update counts reported in the resulting BatchUpdateException are returned
 * and the failure is logged.
 */
public final class BatchOperation {

  private BatchOperation() {

  }

  /**
   * Runs a batch of prepared statements.
   * <p>
   * After running the batch of statements, closes the statement.
   * </p>
   * 
   * @param batchStatement
   *          The statement to run. If null, returns an empty array.
   * @param tableName
   *          The name of the table to which this statement pertains
   * @return An array indicating the success/failure status of each statement.
   * @throws AppRuntimeException
   */
  static public int[] runBatch(PreparedStatement batchStatement,
      String tableName) throws AppRuntimeException {

    // No statements to run.
    int[] updateCounts = new int[0];

    // A null statement yields an empty array and skips timing, statistics and query cache
    // invalidation.
    if (batchStatement == null) {
      return updateCounts;
    }

    long startTime = System.nanoTime();
    boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();

    try {
      updateCounts = batchStatement.executeBatch();
      batchStatement.close();
    } catch (BatchUpdateException e) {
      // A failed batch is logged but not rethrown: the caller gets the driver's counts, which may
      // be fewer than the statements queued and may hold Statement.EXECUTE_FAILED.
      updateCounts = e.getUpdateCounts();
      Trace.kTopLevelLogger
          .error(INFRASTRUCTURE.LOG_ID_BATCH_UPDATE_ERROR.toString());
      Trace.kTopLevelLogger.error(e.getMessage(), e);
      // Drivers chain further causes; each one is logged so none is lost.
      SQLException sqle = e.getNextException();
      while (sqle != null) {
        Trace.kTopLevelLogger.error(sqle.getMessage(), sqle);
        sqle = sqle.getNextException();
      }

    } catch (SQLException e) {

      // Always throws, so the cache check below is skipped; the finally block still records
      // statistics with a count of zero.
      handleSQLException(e);

    } finally {

      try {

        // Closes again after the close above or after a failure; a SQLException from closing is
        // dropped so it cannot replace the original outcome.
        batchStatement.close();

      } catch (SQLException e) {

      }

      // Statistics record the number of update counts returned, not the number of statements
      // queued.
      if (jmxEnabled) {
        NorvoraServerCoreStats.addSQLBatchStats(tableName,
            System.nanoTime() - startTime,
            (long) updateCounts.length);
      }
    }

    // Runs after a successful batch and after a partly failed one, since some statements may have
    // changed rows.
    checkSQLStatementExecutedAffectsQueryCache(tableName);
    return updateCounts;
  }

  /**
   * Runs a batch of prepared statements plus database callbacks. After
   * running the batch, any callbacks will be invoked.
   * <p>
   * After running the batch of statements, closes the statement.
   * <p>
   * 
   * @param batchStatement
   *          The statement to run. If null, returns an empty array.
   * @param tableName
   *          The name of the table to which this statement pertains
   * @param databaseCallbackInfo
   *          The database callback information
   * 
   * @return An array indicating the success/failure status of each statement.
   * @throws AppRuntimeException
   * @throws AppException
   * @throws InformationalException
   */
  static public int[] runBatch(PreparedStatement batchStatement,
      String tableName, Collection<DatabaseWriteCallbackInfo> databaseCallbackInfo)
      throws AppException, InformationalException {

    // Contains all the registered callbacks, executed post write
    final DatabaseWriteCallback databaseWriteCallback = DatabaseWriteCallbackFactory
        .newInstance();

    // Contains the results of prewrite callbacks, which are executed
    // immediately after the database write is executed
    List<PostWriteCallback> postWriteCallbacks = null;

    // Read on every call; when true, neither pre-write nor post-write callbacks run.
    final boolean disableCallback = Configuration
        .getBooleanProperty("norvora.custom.disable.database.callback");

    if (!disableCallback && databaseCallbackInfo != null
        && databaseWriteCallback != null) {

      postWriteCallbacks = new ArrayList<PostWriteCallback>(
          databaseCallbackInfo.size());

      // All pre-write callbacks run before the batch executes; a null result means that entry gets
      // no per-entry post-write step.
      for (DatabaseWriteCallbackInfo dbWriteCallbackInfo : databaseCallbackInfo) {

        // Create a post write callback object for each prewrite call
        final PostWriteCallback postWriteCallback = databaseWriteCallback
            .preWrite(dbWriteCallbackInfo.getKeyStruct(),
                dbWriteCallbackInfo.getDtlsStruct(),
                dbWriteCallbackInfo.getStereotype(),
                dbWriteCallbackInfo.getTablename(),
                dbWriteCallbackInfo.getOperationName());

        // Add it so it can be used in the post write
        if (postWriteCallback != null) {
          postWriteCallbacks.add(postWriteCallback);
        }
      }
    }

    // If the batch throws, no post-write callback of either kind runs.
    int[] updateCounts = runBatch(batchStatement, tableName);

    if (!disableCallback) {

      if (postWriteCallbacks != null) {

        // Per-entry callbacks from preWrite run first, in the order of databaseCallbackInfo, then
        // the registered postWrite runs for every entry.
        for (PostWriteCallback postWriteCallback : postWriteCallbacks) {

          // Invoke the callback
          postWriteCallback.postWrite();
        }
      }

      // Invoke post write callback
      // All registered callbacks
      if (databaseCallbackInfo != null && databaseWriteCallback != null) {
        for (DatabaseWriteCallbackInfo dbWriteCallbackInfo : databaseCallbackInfo) {

          databaseWriteCallback.postWrite(
              dbWriteCallbackInfo.getKeyStruct(),
              dbWriteCallbackInfo.getDtlsStruct(),
              dbWriteCallbackInfo.getStereotype(),
              dbWriteCallbackInfo.getTablename(),
              dbWriteCallbackInfo.getOperationName());
        }
      }
    }

    return updateCounts;
  }

  /**
   * Handles SQLException throws from execution of batch SQL statement.
   * 
   * @param e
   *          SQLException
   * @throws AppRuntimeException
   */
  static private void handleSQLException(SQLException e)
      throws AppRuntimeException {

    AppException databaseException;

    // StaleConnectionException class is server implementation
    // detail, and not known by generic common code
    // like this. So we do a name comparison check for now.
    String className = e.getClass().getName();

    // Matched by class name so this code needs no compile-time dependency on a server class; any
    // class with that simple name matches.
    if (className.endsWith(".StaleConnectionException")) {

      databaseException = new AppException(
          INFRASTRUCTURE.RUN_STALE_DATABASE_CONNECTION, e);

    } else {

      // Treat all other SQLExceptions as a generic database exception
      // for now
      databaseException = new AppException(
          INFRASTRUCTURE.RUN_ID_OTHER_DATABASE, e);

    }

    // Throw the database exception
    throw new AppRuntimeException(databaseException);
  }

  /**
   * This method returns the default Batch Size. This is the value of the
   * property norvora.db.batch.limit if that property is set and 30 otherwise.
   * 
   * @return default Batch Size.
   */
  public static int getDefaultBatchSize() {

    Integer defaultBatchSize = Configuration
        .getIntProperty("norvora.db.batch.limit");

    if (defaultBatchSize == null) {

      // Default used when norvora.db.batch.limit is unset.
      return 30;
    }

    return defaultBatchSize.intValue();
  }

  /**
   * Checks to see if adding the next item to a batch would exceed the batch
   * limit.
   * 
   * @param currentBatchCount
   *          The current number of items in the batch
   * @param batchLimit
   *          The maximum number of items allowed in the batch
   * @param collectionType
   *          The name used in the error message
   * @throws AppException
   *           if adding the next item would exceed the batch limit
   */
  static public void checkBatchLimit(int currentBatchCount,
      int batchLimit, String collectionType) throws AppException {

    // The check is made before adding: with limit 30, a count of 29 passes and a count of 30
    // throws.
    if (currentBatchCount + 1 > batchLimit) {
      // Have we reached the batch size
      throw new AppException(
          INFRASTRUCTURE.ID_BATCH_SIZE_LIMIT_HAS_BEEN_REACHED)
              .arg(batchLimit).arg(collectionType);
    }
  }

  /**
   * Informs the SQL query caches that a statement affecting the given table
   * has executed, so that cached query results against that table are
   * removed.
   * 
   * @param tablename
   *          given the table name as a string to identify queries on that
   *          table.
   */
  private static void checkSQLStatementExecutedAffectsQueryCache(
      String tablename) {
    // Checks first if the SQL query cache is enabled
    if (!SQLQueryCacheUtil.isSQLQueryCacheEnabled()) {
      return;
    }

    // A null table name cannot be matched, so the caches are left as they are.
    if (tablename == null) {
      return;
    }

    // Clear from the single entity and multi-entity caches of the current
    // transaction all queries against that table
    TransactionInfo.getSQLQueryCacheSingle().sqlStatementExecuted(tablename);
    // Both caches are cleared; otherwise later reads in this transaction could return results
    // cached before the write.
    TransactionInfo.getSQLQueryCacheMulti().sqlStatementExecuted(tablename);

  }

}
