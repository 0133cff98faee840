package norvora.util.transaction;

/**
 * Contains constants for use in SQL query cache statement processing.
 */
public final class SQLQueryCacheConstants {

  /**
   * The SQL statement clause that begins an INSERT statement.
   * Contains the <code>INSERT</code> keyword followed by a space.
   */
  public static final String kInsertSQLClause = "INSERT ";

  /**
   * The SQL statement clause that begins an UPDATE statement.
   * Contains the <code>UPDATE</code> keyword followed by a space.
   */
  public static final String kUpdateSQLClause = "UPDATE ";

  /**
   * The SQL statement clause that begins a DELETE statement.
   * Contains the <code>DELETE</code> keyword followed by a space.
   */
  public static final String kDeleteSQLClause = "DELETE ";

  /**
   * The SQL statement clause following the INSERT keyword that identifies the
   * table that is the target of the INSERT.
   * Contains the <code>INSERT INTO</code> keywords.
   */
  public static final String kInsertIntoSQLClause = "INSERT INTO";

  /**
   * The SQL statement clause following the TABLE_NAME in an UPDATE
   * statement to mark the end of the table-name specifier and to begin
   * the column-assignment list.  Contains the keyword <code>SET</code> between
   * enclosing space characters.
   */
  public static final String kSetSQLClause = " SET ";

  /**
   * DELETE FROM keywords that begin a DELETE SQL statement.
   */
  public static final String kDeleteFromSQLClause = "DELETE FROM";

  /**
   * WHERE keyword contained in an SQL statement.  Presence of this keyword in
   * a SQL statement implies there are search criteria used to filter the search
   * results to be returned from the database.
   * Surrounded by spaces so that WHERE can be found in an upper-case SQL statement.
   */
  public static final String kWhereSQLClause = " WHERE ";

  /**
   * SQL Trace keyword indicating that a SQL statements follows immediately
   * after the keyword.
   */
  public static final String kSqlTraceHeader = "SQL: ";

  /**
   * SQL Trace keyword indicating that the rows returned from database query
   * processing follows the keyword.
   */
  public static final String kSQLTraceRows = "#rows ";

  /**
   * Default constructor for objects of this class.
   */
  private SQLQueryCacheConstants() {

    // Not to be instantiable.
  }

}
