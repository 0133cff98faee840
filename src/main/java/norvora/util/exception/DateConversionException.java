package norvora.util.exception;

/**
 * Thrown when there is a problem converting between database dates and Java.
 */
public class DateConversionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  public DateConversionException() {

    super("Date conversion exception");
  }

  /**
   * Constructor.
   *
   * @param dateString
   *          The date string that caused the problem.
   */
  public DateConversionException(String dateString) {

    // A null string gives "Date conversion exception: null" through string concatenation.
    super("Date conversion exception: " + dateString);

  }

}
