package norvora.util.transaction;

import norvora.util.dataaccess.ReadmultiOperation;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.LocalisableString;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

/**
 * This cache is for ReadMulti searches executed on the database. It is
 * built on the basic cache class. It also logs when a query is found in
 * the cache and returned.
 *
 * It is a per transaction cache and is not shareable throughout the application
 * because of the possible staleness of the data.
 */
public final class SQLQueryCacheMulti {

  /**
   * The implementation of the cache.
   */
  private final QueryCacheMultiImpl sqlQueryCacheMulti;

  /**
   * Default constructor.
   */
  SQLQueryCacheMulti() {

    sqlQueryCacheMulti = new QueryCacheMultiImpl();
  }

  /**
   * Caches the results of a multi query.
   *
   * @param sqlStatement
   *          The query string.
   * @param resultClass
   *          The result class.
   * @param parameters
   *          The query parameters.
   * @param resultsToBeCached
   *          The results to be cached.
   */
  public void cache(final String sqlStatement, final Class<?> resultClass,
    final Object[] parameters, final Object[] resultsToBeCached) {

    sqlQueryCacheMulti.cache(sqlStatement, resultClass, parameters, resultsToBeCached);
  }

  /**
   * Returns the cached objects for a particular query and the class expected.
   *
   * @param sqlStatement
   *          The query string.
   * @param resultClass
   *          The result class.
   * @param parameters
   *          The query parameters.
   *
   * @return An array of cloned objects that were cached or null.
   */
  public Object[] cached(final String sqlStatement, final Class<?> resultClass,
    final Object[] parameters) {

    return sqlQueryCacheMulti.cached(sqlStatement, resultClass, parameters);
  }

  /**
   * Retrieves the results from the cache.
   *
   * @param resultsFromCache
   *          The results from the cache.
   * @param multiOperation
   *          The operation to be performed.
   *
   * @throws norvora.util.exception.AppException
   *           Generic exception signature.
   * @throws norvora.util.exception.InformationalException
   *           Generic exception signature.
   */
  public void getResult(final Object[] resultsFromCache,
    final ReadmultiOperation<?> multiOperation) throws AppException, InformationalException {

    sqlQueryCacheMulti.getResult(resultsFromCache, multiOperation);
  }

  /**
   * Clears the cache.
   */
  public void clear() {

    sqlQueryCacheMulti.clear();

    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

      final LocalisableString clearingMultiCache = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_INF_TRANSACTION_SQL_QUERY_CACHE_MULTI_CLEARED);

      Trace.kTopLevelLogger.info(clearingMultiCache.getMessage());
    }

  }

  /**
   * Clears the cache of an entry that has been affected.
   *
   * @param affectedTable
   *          The table affected.
   */
  public void sqlStatementExecuted(final String affectedTable) {

    sqlQueryCacheMulti.sqlStatementExecuted(affectedTable);
  }

  /**
   * The concrete class that uses the basic cache class. It clones the results
   * and parameters in case there is a changes made by anyone on these.
   */
  static final class QueryCacheMultiImpl extends SQLQueryCache {

    /**
     * Constructor.
     */
    public QueryCacheMultiImpl() {

      // This cache name keeps multi results apart from the single cache, "QueryCacheSingle".
      super("QueryCacheMulti");
    }

    public void cache(final String sqlStatement, final Class<?> resultClass,
      final Object[] parameters, final Object[] resultsToBeCached) {

      // Storing deep clones means a caller that later changes its arrays or their DeepCloneable
      // elements cannot alter the cached key or results. Other elements are shared by reference.
      final Object[] clonedParameters = SQLQueryCacheUtil.deepCloneArray(parameters);
      final Object[] clonedResults = SQLQueryCacheUtil.deepCloneArray(resultsToBeCached);

      final SQLQueryCacheKey key = new SQLQueryCacheKey(sqlStatement, resultClass, clonedParameters);

      put(key, clonedResults);

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

        final LocalisableString addingItemToCache = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_RESULT_OF_QUERY_ADDED_TO_TRANSACTION_SQL_QUERY_CACHE);

        addingItemToCache.arg(key.getSQL());
        addingItemToCache.arg(key.getParametersAsFormattedString());

        Trace.kTopLevelLogger.info(addingItemToCache.getMessage());
      }

    }

    public Object[] cached(final String sqlStatement, final Class<?> resultClass,
      final Object[] parameters) {

      // The lookup key uses the caller's parameters without cloning. It is only used for lookup
      // and logging and is never stored.
      final SQLQueryCacheKey key = new SQLQueryCacheKey(sqlStatement, resultClass, parameters);

      final Object[] resultFromCache = get(key);

      // Any entry found counts as a hit, including an empty result array.
      if (NorvoraJMX.isJmxMonitoringEnabled()) {

        if (resultFromCache != null) {

          NorvoraServerCoreStats.incrementQueryCacheHitsMulti();

        } else {

          NorvoraServerCoreStats.incrementQueryCacheMissesMulti();

        }
      }

      // An empty cached array is returned but not logged.
      if (resultFromCache != null && resultFromCache.length != 0) {

        if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

          final LocalisableString retrievingItemFromCache = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_INF_MULTI_TRANSACTION_CACHE_RESULT);

          retrievingItemFromCache.arg(key.getSQL());
          retrievingItemFromCache.arg(key.getParametersAsFormattedString());

          Trace.kTopLevelLogger.info(retrievingItemFromCache.getMessage());
        }
      }

      // Each call returns a fresh deep clone, so callers cannot change the cached results. On a
      // miss, null passes through.
      return SQLQueryCacheUtil.deepCloneArray(resultFromCache);
    }

    public void getResult(final Object[] resultsFromCache,
      final ReadmultiOperation<?> multiOperation) throws AppException, InformationalException {

      // Intentionally empty.
    }

  }

}
