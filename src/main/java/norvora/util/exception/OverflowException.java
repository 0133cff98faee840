package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Reported under RUN_ID_OVERFLOW, passing the nested exception on with the data access object and
 * two values.
 */
public class OverflowException extends DatabaseException {

  /**
   * Constructs an overflow exception.
   * 
   * @param nestedException
   *          The nested exception.
   * @param dataAccessObj
   *          The data access object being used when the exception occurred.
   * @param arg1
   *          The first extra information.
   * @param arg2
   *          The second extra information.
   */
  public OverflowException(
      Throwable nestedException,
      DataAccess dataAccessObj,
      Object arg1,
      Object arg2) {

    super(INFRASTRUCTURE.RUN_ID_OVERFLOW, nestedException, dataAccessObj, arg1,
        arg2);

  }

  private static final long serialVersionUID = 1L;

}
