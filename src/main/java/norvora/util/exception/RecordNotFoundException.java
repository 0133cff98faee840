package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Reported under RUN_ID_RECORD_NOT_FOUND with the data access object and two values, and no nested
 * exception.
 */
public class RecordNotFoundException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor. Dataaccess class method will call this method.
   * 
   * @param dataAccessObj
   *          The data access object being used when the exception occurred.
   * @param arg1
   *          The first extra information passed through to the user.
   * @param arg2
   *          The second extra information passed through to the user.
   */
  public RecordNotFoundException(
      DataAccess dataAccessObj,
      Object arg1,
      Object arg2) {

    super(INFRASTRUCTURE.RUN_ID_RECORD_NOT_FOUND, dataAccessObj, arg1, arg2);

  }
}
