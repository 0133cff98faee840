package norvora.util.exception;

import norvora.util.dataaccess.DataAccess;
import norvora.util.message.CatEntry;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

/**
 * Base class for useful RuntimeExceptions related to the dataaccess layer. This
 * class is not intended to be used directly, as it relies on the logging
 * mechanisms within the DataAccess class; Use this only through its derived
 * concrete types.
 */
public class DatabaseException extends AppRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so it is null after deserialization and writeLog then skips the dump.
   */
  private transient DataAccess dataAccess;

  /**
   * First argument of exception. Useful debugging argument.
   */
  private final Object argumentOne;

  /**
   * Second argument of exception. Useful debugging argument.
   */
  private final Object argumentTwo;

  /**
   * Constructor.
   *
   * @param catEntry
   *          The catalogue entry for the derived exception.
   * @param dataAccessObj
   *          The dataaccess object within the current thread.
   * @param arg1
   *          First argument for debugging logs.
   * @param arg2
   *          The second argument for debugging.
   */
  protected DatabaseException(CatEntry catEntry, DataAccess dataAccessObj,
    Object arg1, Object arg2) {

    // No nested cause in this form; the arguments are kept only for the dump.
    super(catEntry);
    dataAccess = dataAccessObj;
    this.argumentOne = arg1;
    this.argumentTwo = arg2;
  }

  /**
   * Constructor.
   *
   * @param catEntry
   *          The catalogue entry for the derived exception.
   * @param nestedException
   *          The exception originally thrown by the JDBC framework, or deeper
   *          internal classes that is causes this problem.
   * @param dataAccessObj
   *          The dataaccess object within the current thread.
   * @param arg1
   *          First argument for debugging logs.
   * @param arg2
   *          The second argument for debugging.
   */
  protected DatabaseException(CatEntry catEntry, Throwable nestedException,
    DataAccess dataAccessObj, Object arg1, Object arg2) {

    super(catEntry, nestedException);
    dataAccess = dataAccessObj;
    argumentOne = arg1;
    argumentTwo = arg2;
  }

  /**
   * Writes a formatted application log showing the details of the problem by
   * dumping the details of the data access object, if any, together with the
   * debugging arguments.
   *
   * The log is written at error level to the top level logger.
   */
  public void writeLog() {

    // Unlike AppException.writeLog, this writes no stack trace, only the framing lines and the
    // data access dump.
    this.writeLog(false);

  }

  /**
   * If presented with internationalised data, the bulk of the information
   * returned by the {@link #writeLog()} method is probably of little value to
   * anyone. This method lets the caller specifiy whether to suppress this
   * information. If set as so, nothing is written. Upon setting as false, the
   * method behaves exactly like {@link #writeLog()}.
   *
   * @param disableLogDetail
   *          True if you wish to suppress the detail information, false if
   *          you wish to see full trace information.
   */
  public void writeLog(boolean disableLogDetail) {

    // Passing true writes nothing at all.
    if (!disableLogDetail) {
      // Locked on the top-level logger so the start line, dump and completion line are not
      // interleaved with other writers holding the same lock.
      synchronized (Trace.kTopLevelLogger) {

        LocalisableString dumpingDataAccessDetails = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_DUMPING_DATA_ACCESS_DETAILS);

        Trace.kTopLevelLogger.error(dumpingDataAccessDetails.getMessage());

        // Without a data access object only the two framing lines are written.
        if (dataAccess != null) {

          this.dataAccess.dump(argumentOne, argumentTwo);
        }

        LocalisableString dumpingComplete = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_DUMPING_COMPLETE);

        Trace.kTopLevelLogger.error(dumpingComplete.getMessage());

      }
    }
  }
}
