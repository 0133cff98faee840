package norvora.util.transaction;

import norvora.util.resources.Configuration;
import norvora.util.type.DeepCloneable;

/**
 * Helper util class for the Query Cache.
 */
public final class SQLQueryCacheUtil {

  /**
   * Default constructor for objects of this class.
   */
  private SQLQueryCacheUtil() {

    // Not to be instantiable.
  }

  /**
   * Extracts the table that is the target of a data change SQL statement that
   * is being executed.
   *
   * @param sqlStatement
   *          The SQL statement being executed.
   *
   * @return The main table affected by the change in the SQL statement.
   */
  public static String extractTableFromSQLStatement(final String sqlStatement) {

    // Matching is case-sensitive and needs the keyword followed by a space. For example, "insert
    // into t" or a statement with leading whitespace returns null.
    if (sqlStatement.startsWith(SQLQueryCacheConstants.kInsertSQLClause)) {

      return extractTableNameFromInsert(sqlStatement);

    } else if (sqlStatement.startsWith(SQLQueryCacheConstants.kUpdateSQLClause)) {

      return extractTableNameFromUpdate(sqlStatement);

    } else if (sqlStatement.startsWith(SQLQueryCacheConstants.kDeleteSQLClause)) {

      return extractTableNameFromDelete(sqlStatement);
    }

    // Not a data change statement.
    return null;
  }

  /**
   * Extracts the name of the table that is the target of the INSERT SQL
   * statement. Extracts the table name when the following syntax is used.
   * <p>
   * The string 'INTO' in the 'INSERT INTO' clause is not case sensitive.
   *
   * <pre>
   * INSERT INTO TABLE_NAME(COLUMN_1, COLUMN_2, ...) VALUES (....)
   * </pre>
   *
   * The table name is taken from between the INSERT INTO clause and the first
   * opening parenthesis.
   *
   * @param sqlStatement
   *          The SQL-statement processed by this method.
   *
   * @return Name of the table being the target of the INSERT.
   */
  public static String extractTableNameFromInsert(final String sqlStatement) {

    // The 11 characters of "INSERT INTO" are skipped by length, which is why the case of INTO
    // doesn't matter. For example, "INSERT INTO PERSON(ID) VALUES (?)" gives substring(11, 18) = "
    // PERSON", which becomes "PERSON".
    final int endOfInsertIntoClause = SQLQueryCacheConstants.kInsertIntoSQLClause.length();

    // Table-name ends before opening parenthesis, or at the first whitespace when there is none
    final int indexOfOpenBracket = sqlStatement.indexOf("(");

    if (indexOfOpenBracket < 0) {

      // With no parenthesis, the first token after the clause is taken. For example, "INSERT INTO
      // PERSON SELECT * FROM X" gives "PERSON".
      return sqlStatement.substring(endOfInsertIntoClause).trim().split("\\s+", 2)[0];
    }

    final String nameOfTableInInsertStatement = sqlStatement.substring(endOfInsertIntoClause,
      indexOfOpenBracket);

    return nameOfTableInInsertStatement.trim();

  }

  /**
   * Extracts the name of the table that is the target of the UPDATE SQL
   * statement.
   *
   * @param sqlStatement
   *          The SQL statement being executed.
   *
   * @return Table being the target of the UPDATE.
   */
  public static String extractTableNameFromUpdate(final String sqlStatement) {

    // Extract name of the table in UPDATE <table-name> <column-assignment-list>
    final int endOfUpdateClause = SQLQueryCacheConstants.kUpdateSQLClause.length();
    // The statement must contain an upper-case " SET ", otherwise indexOf is -1 and substring
    // throws. For example, "UPDATE PERSON SET NAME=?" gives substring(7, 13) = "PERSON".
    final int indexOfSetClause = sqlStatement.indexOf(SQLQueryCacheConstants.kSetSQLClause);

    final String nameOfTableInUpdateStatement = sqlStatement.substring(endOfUpdateClause,
      indexOfSetClause);

    return nameOfTableInUpdateStatement.trim();
  }

  /**
   * Extracts the name of the table that is the target of the DELETE SQL
   * statement.
   * <p>
   * Extracts the table name when the following syntax is used.
   * <p>
   * The string 'FROM' in the 'DELETE FROM' clause is not case sensitive.
   *
   * <pre>
   * DELETE FROM TABLE_NAME WHERE COLUMN_1 = <Value> and COLUMN_2 = <Value
   * </pre>
   *
   * Find the table name by taking whatever is in the statement between the
   * DELETE FROM and WHERE clauses or the entire string following DELETE FROM
   * when there is no WHERE clause specified.
   *
   * @param sqlStatement
   *          The SQL statement being executed.
   *
   * @return Table being the target of the DELETE.
   */
  public static String extractTableNameFromDelete(final String sqlStatement) {

    // The 11 characters of "DELETE FROM" are skipped by length. For example, "DELETE FROM PERSON
    // WHERE ID=?" gives substring(11, 18), which trims to "PERSON".
    final int endOfDeleteFromClause = SQLQueryCacheConstants.kDeleteFromSQLClause.length();

    // NOTE: WHERE keyword is surrounded by spaces (as in SQLQueryCacheConstants.kWhereSQLClause)
    int indexOfWhereClause = sqlStatement.indexOf(SQLQueryCacheConstants.kWhereSQLClause);

    // If there is no WHERE clause specified, then set the index to the end of the SQL statement.
    if (indexOfWhereClause < 0) {

      indexOfWhereClause = sqlStatement.length();
    }

    final String nameOfTableInDeleteStatement = sqlStatement.substring(endOfDeleteFromClause,
      indexOfWhereClause);

    return nameOfTableInDeleteStatement.trim();
  }

  /**
   * Indicates whether the SQL Query Cache is in use. It is in use when it is
   * enabled for the current transaction and the property
   * <code>norvora.transaction.sqlquerycache.disabled</code> is not set to
   * <code>true</code>.
   *
   * @return True, when the SQL Query Cache is in use; false otherwise.
   */
  public static boolean isSQLQueryCacheEnabled() {

    boolean sqlQueryCacheEnabled = false;

    if (TransactionInfo.isSQLQueryCacheEnabled()) {

      // Setting the property to true disables the cache even when the transaction flag is on. When
      // the property is absent, the cache counts as not disabled.
      sqlQueryCacheEnabled = !Configuration.getBooleanProperty("norvora.transaction.sqlquerycache.disabled",
        false);
    }

    return sqlQueryCacheEnabled;
  }

  /**
   * The helper execute a runnable with caching disabled (if it's currently
   * enabled).
   *
   * @param run
   * The runnable to execute.
   */
  public static void runWithSQLQueryCacheDisabled(final Runnable run) {

    // The flag is re-enabled only if it was on before, so a cache that was already off stays off.
    // When the property disables the cache, the transaction flag is never touched.
    final boolean qcEnabled = isSQLQueryCacheEnabled();
    if (qcEnabled) {

      SQLQueryCacheAdmin.disableSQLQueryCache();
    }
    run.run();

    if (qcEnabled) {

      SQLQueryCacheAdmin.enableSQLQueryCache();
    }
  }

  /**
   * Array to clone. The method does a deep clone of an array.
   *
   * @param objects
   *          The array to clone.
   *
   * @return The cloned object or null.
   */
  public static Object[] deepCloneArray(final Object[] objects) {

    // Null passes through, so a miss or null parameters stay null.
    if (objects == null) {

      return null;
    }

    // A new array is always built, so replacing an element in the result does not change the
    // source array.
    final Object[] clone = new Object[objects.length];
    Object object;

    for (int i = 0; i < objects.length; i++) {

      object = objects[i];

      // Elements that are not DeepCloneable, including null, are shared by reference.
      if (object instanceof DeepCloneable) {

        clone[i] = ((DeepCloneable) object).deepClone();
      } else {

        clone[i] = object;
      }
    }

    return clone;
  }
}
