package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.INFRASTRUCTURE;

import java.sql.SQLException;

/**
 * Reported under RUN_ID_OTHER_DATABASE, passing the SQL exception on with the data access object
 * and two values.
 */
public class OtherDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Construct a "other" database error exception.
   * 
   * @param sqlException
   *          The SQL error exception that caused this exception.
   * @param dataAccessObj
   *          The data access object being used when the exception occurred.
   * @param arg1
   *          The first extra information passed through to the user.
   * @param arg2
   *          The second extra information passed through to the user.
   */
  public OtherDatabaseException(
      SQLException sqlException,
      DataAccess dataAccessObj,
      Object arg1,
      Object arg2) {

    super(
        INFRASTRUCTURE.RUN_ID_OTHER_DATABASE,
        sqlException,
        dataAccessObj,
        arg1,
        arg2);

    // Adds the SQL exception text as one more message argument after the superclass has built the
    // message. A null sqlException throws NullPointerException here.
    getAppException().arg(sqlException.toString());

  }
}
