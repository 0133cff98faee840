package norvora.util.transaction;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheManagerEjb;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

import java.util.Iterator;

/**
 * This cache keeps queries executed during a transaction in order to retrieve
 * the information without hitting the database.
 *
 * It is a per transaction cache and is not shareable throughout the application
 * because of the possible staleness of the data.
 */
public class SQLQueryCache {

  /**
   * Contains the list of queries executed through this transaction and their
   * results.
   */
  private final Cache<SQLQueryCacheKey, Object[]> cache;

  /**
   * Constructor.
   *
   * @param cacheName
   *          The name of the cache.
   */
  protected SQLQueryCache(final String cacheName) {

    // The cache is taken by name from a new transaction-local cache group, so its entries belong
    // to one transaction only.
    cache = CacheManagerEjb.createTransactionLocalCacheGroup().getCache(cacheName);
  }

  /**
   * Searches through the cache for all queries that are affected by an SQL
   * statement. If they are affected they are removed from the cache.
   *
   * @param affectedTable
   *          The name of the table affected.
   */
  public void sqlStatementExecuted(final String affectedTable) {

    // Entries are removed through the iterator, which is the way Java allows removal during
    // iteration.
    final Iterator<SQLQueryCacheKey> cacheKeySetIterator = cache.getKeyIterator();

    while (cacheKeySetIterator.hasNext()) {

      final SQLQueryCacheKey key = cacheKeySetIterator.next();
      // The match is on whole words of the upper-cased key SQL. See SQLQueryCacheKey.
      if (key.isAffectedBySQLStatement(affectedTable)) {

        cacheKeySetIterator.remove();

        // Log arguments are built only at ultra-verbose trace, which keeps the formatting cost off
        // normal runs.
        if (Trace.atLeast(Trace.kTraceUltraVerbose)) {

          final LocalisableString removingItemFromCache = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_INF_RESULT_OF_QUERY_REMOVED_FROM_TRANSACTION_SQL_QUERY_CACHE);

          removingItemFromCache.arg(key.getSQL());
          removingItemFromCache.arg(key.getParametersAsFormattedString());

          Trace.kTopLevelLogger.info(removingItemFromCache.getMessage());

        }

      }

    }
  }

  /**
   * Clears the cache.
   */
  public void clear() {

    cache.clear();
  }

  /**
   * Adds the key to the cache with the given results.
   *
   * @param key The key to be added.
   * @param objects The results to be cached.
   */
  protected void put(final SQLQueryCacheKey key, final Object[] objects) {

    // Callers store deep-cloned parameters and results, so later changes to the caller's objects
    // do not reach the cache.
    cache.put(key, objects);
  }

  /**
   * Returns the results if the given key is found in the cache.
   *
   * @param key The key to be used to search the cache.
   *
   * @return The results of the query corresponding to the given key or null.
   */
  protected Object[] get(final SQLQueryCacheKey key) {

    // Returns null on a miss.
    return cache.get(key);
  }

}
