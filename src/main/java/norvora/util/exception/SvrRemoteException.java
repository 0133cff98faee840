package norvora.util.exception;

/**
 * Class to hold details of an exception generated on the server. This is used
 * in the EJB environment.
 */
public class SvrRemoteException extends Exception {

  // ___________________________________________________________________________
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 16705L;

  // ___________________________________________________________________________
  /** A colon separated list of elements containing exceptions information */
  private final String[] exceptionDetails;

  // ___________________________________________________________________________
  /** All the exceptions that have been detected on the server */
  private String localisedException;

  // ___________________________________________________________________________
  /** Indicates whether an application runtime exception has occurred */
  private boolean containsRuntimeException;

  // ___________________________________________________________________________
  /**
   * Constructor allocates no space for exceptions.
   */
  SvrRemoteException() {

    // Allocate no space
    exceptionDetails = new String[0];

    // Set up localised exception information to be an empty string
    localisedException = "";

  }

  // ___________________________________________________________________________
  /**
   * Constructor.
   *
   * @param validationType
   *          The validation type i.e. flow, client-side, server-side.
   * @param fieldID
   *          The fieldID in the presentation layer associated with the
   *          exception.
   * @param remoteExceptionElement
   *          A string containing details of the exception.
   * @param localisedExceptionString
   *          The localised message.
   * @param containsRuntimeException
   *          Indicates whether an application runtime exception has occurred.
   */
  SvrRemoteException(final String validationType, final String fieldID,
    final String remoteExceptionElement,
    final String localisedExceptionString,
    final boolean containsRuntimeException) {

    // Allocate space for a single element
    exceptionDetails = new String[1];

    // Set up the exception details
    addExceptionDetails(0, validationType, fieldID, remoteExceptionElement,
      localisedExceptionString);

    // Add the runtime exception information
    this.containsRuntimeException = containsRuntimeException;

  }

  // ___________________________________________________________________________
  /**
   * Constructor.
   *
   * @param validationType
   *          The validation type i.e. flow, client-side, server-side.
   * @param fieldID
   *          The fieldID in the presentation layer associated with the
   *          exception.
   * @param remoteExceptionElement
   *          A string containing details of the exception.
   */
  public SvrRemoteException(final String validationType, final String fieldID,
    final String remoteExceptionElement) {

    // Allocate space for a single element
    exceptionDetails = new String[1];

    // Set up the exception details and an empty localised exception
    addExceptionDetails(0, validationType, fieldID, remoteExceptionElement, "");

  }

  // ___________________________________________________________________________
  /**
   * Constructor.
   *
   * @param numberOfExceptions
   *          The number of exceptions contained within this object.
   */
  SvrRemoteException(final int numberOfExceptions) {

    // Allocate space to contain the exception details object
    exceptionDetails = new String[numberOfExceptions];

  }

  // ___________________________________________________________________________
  /**
   * Constructor.
   *
   * @param exceptionDetailsText
   *          Delimited information containing information of the exception.
   *          Format is:
   *          <ul>
   *          <tt>[exception type]:[field id]:[exception id]</tt>
   *          </ul>
   * @param localisedExceptionText
   *          The localised message.
   * @param containsRuntimeException
   *          Indicates whether an application runtime exception has occurred.
   */
  public SvrRemoteException(final String[] exceptionDetailsText,
    final String localisedExceptionText,
    final boolean containsRuntimeException) {

    // Allocate the appropriate amount for the exception details
    this.exceptionDetails = new String[exceptionDetailsText.length];

    // Set up the exception details
    System.arraycopy(exceptionDetailsText, 0, this.exceptionDetails, 0,
      exceptionDetailsText.length);

    // Set up the localised exception information
    localisedException = localisedExceptionText;

    // Set the runtime exception set flag
    this.containsRuntimeException = containsRuntimeException;

  }

  // ___________________________________________________________________________
  /**
   * Return information that represents the exceptions caught on the server.
   *
   * @return A copy of the array of exception details that is a string. The
   *         information has the following format:<br>
   *         <ul>
   *         <tt>validation type:field id:exception details</tt>
   *         </ul>
   */
  public String[] getExceptionDetails() {

    // Clone the exceptions details
    return exceptionDetails.clone();

  }

  // ___________________________________________________________________________
  /**
   * Return all the messages from the exceptions collected (if there is more
   * than one) in the exception details object.
   *
   * @return The localised messages for the exception.
   */
  @Override
  public String getMessage() {

    // Null when built with the count constructor and no details have been added yet. Otherwise it
    // holds one localised message per entry, joined by newlines.
    return localisedException;

  }

  // ___________________________________________________________________________
  /**
   * Returns all the messages from the exceptions collected (if there is more
   * than one) in the exception details object.
   *
   * @see java.lang.Object#toString()
   *
   * @return The localised messages for the exceptions.
   */
  @Override
  public String toString() {

    // Returns only the localised messages, without the class name, so it can be null in the same
    // case as getMessage.
    return localisedException;
  }

  // ___________________________________________________________________________
  /**
   * Get the number of contained exceptions.
   *
   * @return The number of exceptions contained in the object.
   */

  public int getNumberOfContainedExceptions() {

    // This count is fixed when the object is built. With the count constructor, slots not yet
    // filled by addExceptionDetails are counted but hold null.
    return exceptionDetails.length;

  }

  // ___________________________________________________________________________
  /**
   * Return the details of a specific exception at the specified index.
   *
   * @param index
   *          The index of the exception to obtain.
   *
   * @return The specific details of the exception.
   */
  public String getExceptionDetails(final int index) {

    // The index must lie between 0 and the count minus one, or an ArrayIndexOutOfBoundsException
    // is thrown. An unfilled slot returns null.
    return exceptionDetails[index];

  }

  // ___________________________________________________________________________
  /**
   * Returns a value indicating whether an application runtime has occurred.
   *
   * @return Whether an application runtime exception has occurred.
   */
  public boolean hasAppRuntimeException() {

    // False unless a constructor taking the flag set it. The three-argument public constructor and
    // the count constructor leave it false.
    return containsRuntimeException;

  }

  // ___________________________________________________________________________
  /**
   * Sets the exception details.
   *
   * @param index
   *          The index at which to store the exception.
   * @param validationType
   *          The validation type i.e. flow, client-side, server-side.
   * @param fieldID
   *          The fieldID in the presentation layer associated with the
   *          exception.
   * @param remoteExceptionElement
   *          A string containing details of the exception.
   * @param localisedExceptionString
   *          The localised message.
   */
  void addExceptionDetails(final int index, final String validationType,
    final String fieldID, final String remoteExceptionElement,
    final String localisedExceptionString) {

    // Build the colon separated exception details
    StringBuffer translated = new StringBuffer(validationType);
    // Entries read validationType:fieldID:remoteExceptionElement, e.g. "server-side:name:ID1", so
    // a colon inside any part makes the entry ambiguous to split. A null validationType throws
    // NullPointerException in the StringBuffer constructor, while a null fieldID or element is
    // written as "null".
    translated.append(":");
    translated.append(fieldID);
    translated.append(":");
    translated.append(remoteExceptionElement);

    // Set the exception details at the appropriate index
    exceptionDetails[index] = new String(translated);

    // Update all the localised exception information
    if (localisedException != null) {
      // Each later entry is appended after a newline, so adding "A" then "B" gives "A\nB". A null
      // message is written here as "null".
      localisedException = localisedException + "\n" + localisedExceptionString;
    } else {
      // Null means no entry yet, so the first message is taken as is. The three-argument public
      // constructor stores an empty message this way.
      localisedException = localisedExceptionString;
    }
  }

}
