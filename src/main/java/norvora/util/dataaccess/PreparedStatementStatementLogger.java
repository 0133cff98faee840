package norvora.util.dataaccess;

import java.sql.PreparedStatement;
import java.util.Collection;

/**
 * Container class for {@link PreparedStatement} related objects need by
 * {@link StatementLogger} for correct logging.
 */
public class PreparedStatementStatementLogger {

  // The prepared statement being logged.
  private PreparedStatement preparedStatement;

  // The logger to write log messages to.
  private PreparedStatementLogger preparedStatementLogger;
  
  // Flag indicating if logger requires the SQL statement to be in the format required when
  // rewriting the server SQL execution log to the transaction log
  private boolean requiresAlternateSQL;
  
  // The callback information.
  private Collection<DatabaseWriteCallbackInfo> databaseCallbackInfo;
  
  /**
   * Gets the prepared statement being logged.
   * 
   * @return The prepared statement.
   */
  public PreparedStatement getPreparedStatement() {
    
    // Plain holder with no validation; every field stays null or false until its setter is called.
    return preparedStatement;
  }

  /**
   * Sets a flag which indicates if the SQL statement that is to be logged
   * needs to keep the parameter separators and their values. This option is
   * enabled when the SQL statement is being logged with transaction and the
   * original SQL statement needs to be written to the transaction log
   * 
   * @param requiresAlternateSQL
   *          <code>true</code> if the SQL statement is to be logged with its
   *          parameter separators and their values, <code>false</code>
   *          otherwise.
   */
  public void setRequiresAlternateSQL(boolean requiresAlternateSQL) {

    // Defaults to false until a caller enables it.
    this.requiresAlternateSQL = requiresAlternateSQL;
  }

  /**
   * Returns a flag which indicates if the SQL statement that is to be logged
   * needs to keep the parameter separators and their values. This option is
   * enabled when the SQL statement is being logged with transaction and the
   * original SQL statement needs to be written to the transaction log
   * 
   * @return <code>true</code> if the SQL statement is to be logged with its
   *         parameter separators and their values, <code>false</code>
   *         otherwise.
   */
  public boolean getRequiresAlternateSQL() {

    return requiresAlternateSQL;
  }
  
  /**
   * Gets the logger to write log messages to.
   * 
   * @return The logger.
   */
  public PreparedStatementLogger getPreparedStatementLogger() {

    // Null until setPreparedStatementLogger is called.
    return preparedStatementLogger;
  }
  
  /**
   * Sets the logger to write log messages to.
   * 
   * @param preparedStatementLogger
   *          The logger.
   */
  public void setPreparedStatementLogger(
    PreparedStatementLogger preparedStatementLogger) {

    // Stored as given; the getters return these same references, so nothing here copies or wraps
    // them.
    this.preparedStatementLogger = preparedStatementLogger;
  }
  
  /**
   * Sets the prepared statement being logged.
   * 
   * @param preparedStatement
   *          The prepared statement.
   */
  public void setPreparedStatement(PreparedStatement preparedStatement) {

    this.preparedStatement = preparedStatement;
  }

  /**
   * Sets the callback information.
   * 
   * @param databaseCallbackInfo
   *          The callback information.
   */
  public void setDatabaseCallbackInfo(
    Collection<DatabaseWriteCallbackInfo> databaseCallbackInfo) {

    // The caller's collection is kept by reference rather than copied, so later changes the caller
    // makes to it are seen through the getter.
    this.databaseCallbackInfo = databaseCallbackInfo;
  }
  
  /**
   * Gets the callback information.
   * 
   * @return The callback information.
   */
  public Collection<DatabaseWriteCallbackInfo> getDatabaseCallbackInfo() {

    // Returns null when no callback information has been set.
    return databaseCallbackInfo;
  }
}
