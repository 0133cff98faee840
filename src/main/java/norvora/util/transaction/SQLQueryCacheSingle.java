package norvora.util.transaction;

import norvora.util.exception.LocalisableString;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;
import norvora.util.type.DeepCloneable;

/**
 * This cache is for 'find' searches executed on the database. It is built
 * on the basic cache class. It also logs when a query is found in the cache
 * and returned.
 *
 * It is a per transaction cache and is not shareable throughout the application
 * because of the possible staleness of the data.
 */
public final class SQLQueryCacheSingle {

  /**
   * The implementation of the cache.
   */
  private final QueryCacheSingleImpl sqlQueryCacheSingle;

  /**
   * Default constructor.
   */
  SQLQueryCacheSingle() {

    sqlQueryCacheSingle = new QueryCacheSingleImpl();
  }

  /**
   * Caches the results of a 'find' query.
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
    final Object[] parameters, final Object resultsToBeCached) {

    sqlQueryCacheSingle.cache(sqlStatement, resultClass, parameters, resultsToBeCached);
  }

  /**
   * Returns the cached object for a particular query and the class expected.
   *
   * @param sqlStatement
   *          The query string.
   * @param resultClass
   *          The result class.
   * @param parameters
   *          The query parameters.
   *
   * @return The cloned object that was cached if found; null otherwise.
   */
  public Object getResult(final String sqlStatement, final Class<?> resultClass,
    final Object[] parameters) {

    // The impl returns the stored object uncloned. It is cloned below only when it is non-null.
    final Object result = sqlQueryCacheSingle.getResult(sqlStatement, resultClass, parameters);

    if (result != null) {

      // This second key is built only for the trace message.
      final SQLQueryCacheKey key = new SQLQueryCacheKey(sqlStatement, resultClass, parameters);

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

        final LocalisableString retrievingItemFromCache = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_SINGLE_TRANSACTION_CACHE_RESULT);

        retrievingItemFromCache.arg(key.getSQL());
        retrievingItemFromCache.arg(key.getParametersAsFormattedString());

        Trace.kTopLevelLogger.info(retrievingItemFromCache.getMessage());

      }

      // Every object stored here went through the DeepCloneable cast in cache(), so this cast
      // holds. The clone keeps callers from changing the cached copy.
      return ((DeepCloneable) result).deepClone();

    }

    // This is returned both on a miss and when a null result was cached, so callers cannot tell
    // the two apart.
    return null;
  }

  /**
   * Clears the cache.
   */
  public void clear() {

    sqlQueryCacheSingle.clear();

    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

      final LocalisableString clearingSingleCache = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_INF_TRANSACTION_SQL_QUERY_CACHE_SINGLE_CLEARED);

      Trace.kTopLevelLogger.info(clearingSingleCache.getMessage());

    }

  }

  /**
   * Clears the cache of an entry that has been affected.
   *
   * @param affectedTable
   *          The table affected.
   */
  public void sqlStatementExecuted(final String affectedTable) {

    sqlQueryCacheSingle.sqlStatementExecuted(affectedTable);
  }

  /**
   * The implementation class that uses the basic cache class. It clones the
   * results and parameters. The class is also used to generate statistics.
   */
  static final class QueryCacheSingleImpl extends SQLQueryCache {

    /**
     * Constructor.
     */
    public QueryCacheSingleImpl() {

      // This cache name keeps single results apart from the multi cache.
      super("QueryCacheSingle");
    }

    public void cache(final String sqlStatement, final Class<?> resultClass,
      final Object[] parameters, final Object resultsToBeCached) {

      final Object[] clonedParameters = SQLQueryCacheUtil.deepCloneArray(parameters);

      Object clonedResult = null;

      // A null result is cached too. A non-null result that is not DeepCloneable throws
      // ClassCastException here, before anything is stored.
      if (resultsToBeCached != null) {

        clonedResult = ((DeepCloneable) resultsToBeCached).deepClone();

      }

      final SQLQueryCacheKey key = new SQLQueryCacheKey(sqlStatement, resultClass, clonedParameters);

      // The base cache holds Object[], so the single result is wrapped in a one-element array.
      // That array is never null, even when it holds a cached null result.
      put(key, new Object[] {
        clonedResult });

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

        final LocalisableString addingItemToCache = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INF_RESULT_OF_QUERY_ADDED_TO_TRANSACTION_SQL_QUERY_CACHE);

        addingItemToCache.arg(key.getSQL());
        addingItemToCache.arg(key.getParametersAsFormattedString());

        Trace.kTopLevelLogger.info(addingItemToCache.getMessage());

      }

    }

    public Object getResult(final String sqlStatement, final Class<?> resultClass,
      final Object[] parameters) {

      final SQLQueryCacheKey key = new SQLQueryCacheKey(sqlStatement, resultClass, parameters);

      final Object[] resultFromCache = get(key);

      if (NorvoraJMX.isJmxMonitoringEnabled()) {

        // A cached null result counts as a hit here.
        if (resultFromCache != null) {

          NorvoraServerCoreStats.incrementQueryCacheHitsSingle();

        } else {

          NorvoraServerCoreStats.incrementQueryCacheMissesSingle();

        }
      }

      if (resultFromCache == null) {
        return null;
      }

      // Element 0 is returned uncloned. The outer getResult clones it.
      return resultFromCache[0];

    }

  }

}
