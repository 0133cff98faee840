/*
 * Switches the per-transaction SQL query cache on or off through a TransactionInfo flag, and drops
 * cached results for one table or entirely, in both the single-result and multi-result caches.
 */
package norvora.util.transaction;

public final class SQLQueryCacheAdmin {

  private SQLQueryCacheAdmin() {

    // To prevent instantiation.
  }

  public static void enableSQLQueryCache() {

    TransactionInfo.setSQLQueryCacheEnabled(true);
  }

  public static void disableSQLQueryCache() {

    TransactionInfo.setSQLQueryCacheEnabled(false);
  }

  public static void clearSQLQueryCacheForTable(final String tableName) {

    // Removes each entry whose upper-cased query names the table as a whole word, so a table name
    // such as "CASE" does not also clear queries on "CASES".
    TransactionInfo.getSQLQueryCacheSingle().sqlStatementExecuted(tableName);
    TransactionInfo.getSQLQueryCacheMulti().sqlStatementExecuted(tableName);
  }

  public static void clearSQLQueryCache() {

    TransactionInfo.getSQLQueryCacheSingle().clear();
    TransactionInfo.getSQLQueryCacheMulti().clear();
  }

}
