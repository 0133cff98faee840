package norvora.util.exception;

import java.util.Locale;

/**
 * Class that represents an informational message.
 *
 */
public class InformationalElement {

  /**
   * The constructors set exactly one of localisableString and appException from the argument; the
   * other is always null.
   */
  private final LocalisableString localisableString;

  private final AppException appException;

  private final String fieldName;

  private final InformationalType informationalType;

  /**
   * Informational type.
   */
  public final static class InformationalType {

    /**
     * Error has been returned by the server.
     */
    public final static InformationalType kFatalError = new InformationalType(
      (byte) 0);

    /**
     * Error has been detected by the client.
     */
    public final static InformationalType kError = new InformationalType(
      (byte) 1);

    /**
     * Warning type.
     *
     */
    public final static InformationalType kWarning = new InformationalType(
      (byte) 2);

    // The type of this message.
    private final byte validationType;

    /**
     * Constructs a Informational type
     *
     * @param type
     *          Informational type
     */
    InformationalType(byte type) {

      validationType = type;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object type) {

      if (!(type instanceof InformationalType)) {

        return false;
      }

      // Types compare by their byte code, so distinct instances with the same code are equal.
      return validationType == ((InformationalType) type).validationType;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

      // The hash is the byte code itself: kFatalError 0, kError 1, kWarning 2.
      return validationType;
    }

    /**
     * Returns a informational type as string.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

      // Decimal text of the code, e.g. kWarning gives "2".
      return Integer.toString(validationType);
    }
  }

  /**
   * Constructor.
   *
   * @param thrown
   *          App exception.
   * @param fieldName
   * @param type
   */
  public InformationalElement(AppException thrown, String fieldName,
    InformationalType type) {

    localisableString = null;

    this.appException = thrown;
    this.fieldName = fieldName;
    this.informationalType = type;
  }

  /**
   * Constructor.
   *
   * @param reported
   *          Localisable string.
   * @param fieldName
   * @param type
   */
  public InformationalElement(LocalisableString reported, String fieldName,
    InformationalType type) {

    localisableString = reported;
    this.appException = null;
    this.fieldName = fieldName;
    this.informationalType = type;
  }

  /**
   * Returns field name - used in determining uniqueness between elements.
   *
   * @return fieldName.
   */
  public String getFieldName() {

    return fieldName;
  }

  /**
   * Return information type.
   *
   * @return informationalType.
   */
  public InformationalType getInformationalType() {

    return informationalType;
  }

  /**
   * Hashcode not implemented.
   *
   * @return Runtime error.
   *
   * @throws UnimplementedException
   */
  @Override
  public int hashCode() throws UnimplementedException {

    throw new UnimplementedException();
  }

  /**
   * Will check left hand side verses right hand side and will
   *
   * 1. return false if left hand side null and right hand side non null.
   * 2. return false if lhs not equal rhs. 3. return true for remaining checks.
   *
   * <br>
   * Contract based on implicit String equals contract.
   *
   * @param leftHandSide
   * @param rightHandSide
   *
   * @return return true if left and right are equal. Deriving meaning from this
   *         is dependant on caller.
   */
  private boolean checkGuardingNull(Object leftHandSide, Object rightHandSide) {

    // Two nulls count as equal; a null left side against a non-null right side does not.
    if (leftHandSide == null) {

      return rightHandSide == null;
    }

    return leftHandSide.equals(rightHandSide);
  }

  /**
   * Check equality of two informational elements, all member fields must be
   * considered.
   *
   * @return true if informational elements are deemed to be "equal" , false if
   *         not equal.
   */
  @Override
  public boolean equals(Object element) {

    // Any object that is not an InformationalElement, including null, is unequal.
    if (!(element instanceof InformationalElement)) {

      return false;
    }

    final InformationalElement rhsElement = (InformationalElement) element;

    final AppException rhsAppException = rhsElement.appException;
    final AppException lhsAppException = this.appException;

    final LocalisableString rhsLocalisableString = rhsElement.localisableString;
    final LocalisableString lhsLocalisableString = this.localisableString;

    final String rhsFieldName = rhsElement.fieldName;
    final String lhsFieldName = this.fieldName;

    final InformationalType rhsInformationalType = rhsElement.informationalType;
    final InformationalType lhsInformationalType = this.informationalType;

    // The exception is compared through AppException.equals, that is by catalogue entry only, so
    // elements whose exceptions differ only in arguments are equal.
    return checkGuardingNull(lhsAppException, rhsAppException)
        && checkGuardingNull(lhsLocalisableString, rhsLocalisableString)
        && checkGuardingNull(lhsFieldName, rhsFieldName)
        && checkGuardingNull(lhsInformationalType, rhsInformationalType);
  }

  /**
   * Does this element contain an internal appexception? It might have been
   * constructed via a localisable string instead.
   *
   * @return true is it does contain an appexception.
   */
  public boolean containsAppException() {

    if (this.appException != null) {

      return true;
    }

    return false;
  }

  /**
   * Get the informational as an application exception.
   *
   * @return AppException
   */
  public AppException getElementAppException() {

    return this.appException;
  }

  /**
   * Get the informational as a localisable string.
   *
   * @return LocalisableString
   */
  public LocalisableString getElementLocalisableString() {

    return this.localisableString;
  }

  /**
   * Obtains informations held within this element as a string suitable for
   * de-constructing client side.
   *
   * @return String.
   */
  public String obtainInformationalAsString() {

    // The application exception takes precedence; otherwise the element was built from a
    // localisable string.
    if (this.appException != null) {

      return this.appException.toInformationalDetails();
    }

    // Assume element construction by localisable string.
    return this.localisableString.toClientFormattedText();
  }

  /**
   * Indicates if instace should be logged.
   *
   * @return
   */
  boolean isLoggable() {

    if (this.appException != null) {

      return this.appException.isLoggable();
    }

    // Elements built from a localisable string are never logged.
    return false;
  }

  /**
   * Access to the informational details of the informational.
   *
   * @return String
   */
  String getInformationalDetails() {

    if (this.appException != null) {

      return this.appException.toInformationalDetails();
    }

    // Reached only for elements built from a localisable string.
    return this.localisableString.toInformationalDetails();
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code> with
   * updated arguments to reflect current arguments returned from
   * {@link getArguments()}.
   *
   * @param locale
   *
   * @return
   */
  String getMessage(Locale locale) {

    if (this.appException != null) {

      return this.appException.getMessage(locale);
    }

    return this.localisableString.getMessage(locale);
  }

  /**
   * return the exception's "verbose" log message (associated with a bundled
   * exception's next property).
   *
   * @return String
   */
  String getLog() {

    if (this.appException != null) {

      return this.appException.getLog();
    }

    // Localisable string elements have no stack trace, so an empty string is returned.
    return "";
  }
}
