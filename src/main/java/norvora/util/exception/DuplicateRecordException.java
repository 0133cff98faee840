package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.INFRASTRUCTURE;

/**
 * Indicates that an object write failure is due to an attempted object write
 * having been made that would cause duplication in one of the table's indexes
 * that has an unique property.
 *
 */
public class DuplicateRecordException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param nestedException
   *          The runtime exception thrown by the JDBC framework, or deeper
   *          classes within the JDBC driver.
   * @param dataAccessObj
   *          The dataaccess object within the current thread.
   * @param arg1
   *          First argument for debugging.
   * @param arg2
   *          The second argument for debugging, typically the previous SQL
   *          command string.
   */
  public DuplicateRecordException(Throwable nestedException,
    DataAccess dataAccessObj, Object arg1, Object arg2) {

    // Always uses the duplicate record catalogue entry; the JDBC cause becomes both the cause and
    // the nested throwable printed in stack dumps.
    super(INFRASTRUCTURE.RUN_ID_DUPLICATE_RECORD, nestedException,
      dataAccessObj, arg1, arg2);
  }
}
