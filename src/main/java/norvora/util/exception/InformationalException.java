package norvora.util.exception;

import java.util.Arrays;

/**
 * Carries the informationals of one operation as "type:field:packed" strings. Their localised
 * texts and stack traces are joined into single strings.
 */
public class InformationalException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * There are stored informations which represents an exception
   */

  private final String exceptionDetails[];

  private String localisedExceptionText;

  private String cumulativeStackTrace;

  private String cumulativeStackTraceForMessage = "";
  /**
   * This is used to index all the exceptions of an operation
   */
  private int containedExceptionIndex = 1;

  /**
   * Default constructor.
   * 
   * <P>
   * The arrays <code>exceptionDetails</code> will have zero elements.
   * </P>
   */
  public InformationalException() {

    // There are zero details and the text is empty, so getMessage returns "" rather than null.
    exceptionDetails = new String[0];
    localisedExceptionText = "";
    cumulativeStackTrace = "";
    
  }
  
  /*
   * Only allow other classes in this package to create instances of
   * <code>InformationalException</code>.
   */
  InformationalException(int numberOfExceptions) {

    // Slots stay null until addExceptionDetails fills them. localisedExceptionText stays null
    // until the first add, so an instance sized 0 returns null from getMessage.
    exceptionDetails = new String[numberOfExceptions];
    cumulativeStackTrace = "";
    
  }

  /**
   * Provides a String array - one element per error / warning / info found.
   * 
   * Each element in the array takes the form of
   * type:field:packed_error_message.
   *
   * Type - error / warning / info field - field on form that generated error
   * packed_error_message - message catalog ID + args - see other options on how
   * to process this message.
   * 
   * @return Array of all informational details accumulated
   */
  public String[] getExceptionDetails() {

    // Cloned so callers cannot change the stored details.
    return exceptionDetails.clone();

  }

  /**
   * Returns the number of exceptions contained in an instance of
   * <code>InformationalException</code>.
   * 
   * @return The number of contained exceptions.
   */
  public int getNumberOfContainedExceptions() {

    return exceptionDetails.length;

  }

  /**
   * Returns the exception/informational details for the specified index.
   * 
   * There are 4 different types of informationals that can be held in an
   * instance of <code>InformationalException</code>: info, warning, error, and
   * fatal error.
   * 
   * The returned string takes the form of:
   * <code>type:field:packed_error_message</code>
   * 
   * where <code>type</code> is the type of the informational (as specified
   * above), <code>field</code> is the field being validated and
   * <code>packed_error_message</code> is the packed message string.
   * 
   * @param index logical position of the information within the assembled list.
   * 
   * @return The informational details for the specified index.
   */
  public String getExceptionDetails(int index) {

    // Throws ArrayIndexOutOfBoundsException outside 0..count-1, and returns null for a slot not
    // yet filled.
    return exceptionDetails[index];

  }

  /**
   * Adds a set of exception details to an <code>InformationalException</code>.
   * 
   * @param index logical position of the information within the assembled list.
   * @param validationType type of informational (info, warning, error, fatal -
   * see {@link InformationalElement} )
   * @param fieldName field the message applies too
   * @param remoteExceptionElement message containing packed error
   * @param localisedExceptionString localised string for the message to be
   * added to exception (state information)
   * @param individualStackTrace stack trace for the exception added
   * @param isLoggable determines the logging status of the exception
   */
  void addExceptionDetails(int index, String validationType, String fieldName,
    String remoteExceptionElement, String localisedExceptionString,
    String individualStackTrace, boolean isLoggable) {

    // index must be below the size given at construction. Example: type "E", field "amount" and
    // details "P" give "E:amount:P".
    StringBuffer translated = new StringBuffer(validationType);
    translated.append(":");
    translated.append(fieldName);
    translated.append(":");
    translated.append(remoteExceptionElement);
    exceptionDetails[index] = new String(translated); // Compacts StringBuffer
    // The first message is stored bare and later ones follow a newline, giving one message per
    // line.
    if (localisedExceptionText != null) {
      localisedExceptionText = localisedExceptionText + "\n"
          + localisedExceptionString;
    } else {
      localisedExceptionText = localisedExceptionString;
    }
    //Separate the stackTraces of contained exceptions
    if (cumulativeStackTraceForMessage.equals("")) {
      cumulativeStackTraceForMessage = cumulativeStackTraceForMessage + "\n";
    }
    cumulativeStackTraceForMessage = cumulativeStackTraceForMessage + 
        "Contained exception " + 
        containedExceptionIndex + 
        ": " + 
        "\n";
    cumulativeStackTraceForMessage = cumulativeStackTraceForMessage
        + individualStackTrace;
    // Labels are 1-based while detail indexes are 0-based.
    containedExceptionIndex++;
    
    /*
     * Add on a new line so that stack traces can still be retrieved separately
     * in the logs and if this stack trace does not get logged immediately in
     * the log, then its caused by trace not being on
     */
    if (isLoggable) {
      // Only loggable traces go here, each preceded by a newline. cumulativeStackTraceForMessage
      // takes every trace.
      cumulativeStackTrace = cumulativeStackTrace + "\n";
      cumulativeStackTrace = cumulativeStackTrace + individualStackTrace;
    }
    
  }
  
  /**
   * Always throws, so instances must not be used in hash-based collections.
   */
  @Override
  public int hashCode() throws UnimplementedException {

    throw new UnimplementedException();

  }

  /**
   * Tests two exceptions for logical equality.
   * 
   * @param rightHandSide The other object to check for equality against.
   * 
   */
  @Override
  public boolean equals(Object rightHandSide) {

    // Also false for null.
    if (!(rightHandSide instanceof InformationalException)) {

      return false;
    }

    InformationalException local = (InformationalException) rightHandSide;

    // Only the details take part; localised text and stack traces are ignored.
    return Arrays.equals(exceptionDetails, local.exceptionDetails);

  }

  /**
   * Returns the localised text of the <code>InformationalException</code>.
   * 
   * @return Localised text
   */
  public String getLocalisedException() {

    return localisedExceptionText;

  }
  
  /**
   * @return the cumulativeStackTraceForMessage
   */
  public String getCumulativeStackTraceForMessage() {
  
    return cumulativeStackTraceForMessage;
  
  }
  
  /**
   * @return the cumulativeStackTrace
   */

  public String getCumulativeStackTrace() {
  
    return cumulativeStackTrace;
  
  }

  /**
   * Returns the localised text of the <code>InformationalException</code>
   * 
   * @return Localised text
   */
  @Override
  public String getMessage() {

    return getLocalisedException();

  }

}
