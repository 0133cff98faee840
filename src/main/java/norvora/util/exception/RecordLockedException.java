package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Reported under ID_RECORD_LOCKED, passing the nested exception on with the data access object and
 * two values.
 */
public class RecordLockedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor. Dataaccess class method will call this method.
   *      
   * @param nestedException
   *          The SQL error exception that caused this exception.          
   * @param dataAccessObj
   *          The data access object being used when the exception occurred.
   * @param arg1
   *          The first extra information passed through to the user.
   * @param arg2
   *          The second extra information passed through to the user.
   */
  public RecordLockedException(
      Throwable nestedException,
      DataAccess dataAccessObj,
      Object arg1, 
      Object arg2) {

    super(INFRASTRUCTURE.ID_RECORD_LOCKED, nestedException, dataAccessObj, arg1,
        arg2);

  }
}
