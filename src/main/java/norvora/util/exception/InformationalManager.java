package norvora.util.exception;

import norvora.util.resources.ProgramLocale;
import norvora.util.resources.Trace;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Collects the informationals of one operation and decides whether it must fail. It builds
 * InformationalException from them, leaving out accepted warnings.
 */
public class InformationalManager {

  /**
   * The list informational messages. The informationals in the list can be
   * errors, warnings or info. In other words, it's the exception context.
   */
  private LinkedList<InformationalElement> informationalsList;

  /**
   * The list of ignored warnings. The list keeps the accepted warnings by user.
   * The warnings in this list will be skipped when thow exception.
   */
  private final LinkedList<InformationalElement> ignoredWarningsList;

  /**
   * a flag that keeps the informational manager operation status of failed or
   * not, with errors or not.
   */
  private boolean failuresOccured;

  /**
   * a flag that keeps the informational manager operation status of warnings.
   */
  private boolean warningsOccured;

  /**
   * creates an instance of {@linkplain InformationalManager} class. This
   * instance creates a new informationals list and a new ignoredWarnings list.
   */
  public InformationalManager() {

    ignoredWarningsList = new LinkedList<InformationalElement>();
    informationalsList = new LinkedList<InformationalElement>();
    failuresOccured = false;
    warningsOccured = false;

  }

  /**
   * This creates an instance of this object with an already filled instance of
   * {@linkplain InformationalManager} object. This allows us to introduce
   * logic to handle which parts of the informationals should be checked taking
   * into consideration the state of the informationals and the ignoredWarnings.
   * The the ignoredWarnings let us keep reference to the parts of the
   * informationals to skip or not according to the state of the
   * ignoredWarnings. For example, if there is a warning that states that
   * changing something could lead to a unexpected result in another part of the
   * program, maybe for some asks we wouldn't like a return to this warning, so,
   * we would add it to ignoredWarnings which is known to this object. With
   * <code>buildAllExceptions</code> or buildAndLogException we wouldn't care
   * with the warnings inside the ignoredWarnings instance variable.
   * 
   * @param validationManager The instance of {@linkplain InformationalManager}
   * whose lists and flags are to be shared.
   */

  public InformationalManager(InformationalManager validationManager) {

    // Both lists are the same objects as in the given manager, so additions through either are
    // seen by both. The flags are copied by value and can diverge, which
    // operationHasInformationals makes up for by recomputing them. With null, the lists are fresh
    // and both flags start false.
    if (validationManager != null) {

      ignoredWarningsList = validationManager.ignoredWarningsList;

      failuresOccured = validationManager.failuresOccured;

      informationalsList = validationManager.informationalsList;

      warningsOccured = validationManager.warningsOccured;

    } else {

      ignoredWarningsList = new LinkedList<InformationalElement>();

      informationalsList = new LinkedList<InformationalElement>();
    }
  }

  /**
   * 
   * Adds the information as an instance of {@linkplain AppException}.
   * 
   * @param appException Documents an exception situation.
   * 
   * @param fieldName The name of the field for which there is additional
   * informational(s).
   * 
   * @param validationLevel The type of the informational added.
   * 
   * @throws InformationalException
   */
  public void addInformationalMsg(AppException appException, String fieldName,
    InformationalElement.InformationalType validationLevel)
    throws InformationalException {

    InformationalElement informationalElement =
      new InformationalElement(appException, fieldName, validationLevel);

    // The element is recorded and the flags set before building, so a fatal element is still in
    // the list when the exception is thrown.
    informationalsList.add(informationalElement);

    setCachedIndicators(validationLevel);

    // Logs at once when tracing is on, for any type. An accepted warning gives an empty exception
    // and no log.
    InformationalException exception =
      buildAndLogException(informationalElement);

    // Only fatal errors throw here; errors, warnings and info wait for failOperation.
    if (validationLevel
        .equals(InformationalElement.InformationalType.kFatalError)) {

      throw exception;
    }
    return;
  }

  /**
   * 
   * Adds the informational <code>LocalisableString</code> to the context of
   * exceptions.
   * 
   * @param localisableString Localisable informational object. The informational
   * are appended here as a {@linkplain LocalisableString} object.
   * 
   * @param fieldName The name of the field for which there is additional
   * informational(s).
   * 
   * @param validationLevel The type of the informational added.
   * 
   * @throws InformationalException Informational exception operation status.
   */
  public void addInformationalMsg(LocalisableString localisableString,
    String fieldName,
    InformationalElement.InformationalType validationLevel)
    throws InformationalException {

    InformationalElement informationalElement =
      new InformationalElement(localisableString, fieldName, validationLevel);

    informationalsList.add(informationalElement);

    setCachedIndicators(validationLevel);

    InformationalException exception =
      buildAndLogException(informationalElement);

    if (validationLevel
        .equals(InformationalElement.InformationalType.kFatalError)) {

      throw exception;
    }
    return;
  }

  /**
   * 
   * Adds the informational <code>AppException</code> to the context of
   * exceptions without logging their stack traces.
   * 
   * 
   * @param appException Documents an exception situation.
   * 
   * @param fieldName The name of the field for which there is additional
   * informational(s).
   * 
   * @param validationLevel The type of the informational added.
   * 
   * @throws InformationalException
   */
  public void addInformationalMsgNoTrace(AppException appException,
    String fieldName,
    InformationalElement.InformationalType validationLevel)
    throws InformationalException {

    // Neither builds, logs nor throws, even for a fatal error. The element is only seen by a later
    // failOperation.
    InformationalElement informationalElement =
      new InformationalElement(appException, fieldName, validationLevel);

    informationalsList.add(informationalElement);

    setCachedIndicators(validationLevel);

  }

  /**
   * Throws an informational exception if the operation has informational(s).
   * 
   * @throws InformationalException
   */
  public void failOperation() throws InformationalException {

    // Info-only lists don't count, but the thrown exception still includes info elements.
    if (operationHasInformationals()) {
      throw buildAllExceptionsNoTrace();
    }

    return;
  }

  /**
   * Throws an informational exception if the operation has informational(s).
   * 
   * @throws InformationalException
   */
  public void failOperationWithRemoteExceptionElements()
    throws InformationalException {

    if (operationHasInformationals()) {

      // Each detail is "::" plus the packed details, with no localised text and no stack traces.
      throw buildAllExceptionsWithRemoteExceptionElementsNoTrace();
    }
    return;
  }

  /**
   * 
   * Return true if operation has informationals without logging the stack
   * traces.
   * 
   * @return True or False depending in whether the operation has or not
   * informationals of any type inside it.
   */
  public boolean operationHasInformationals() {

    // Flags are rebuilt from the list because a manager sharing it may have added elements without
    // setting this instance's flags. Flags are only ever raised, never cleared.
    for (InformationalElement element : informationalsList) {
      setCachedIndicators(element.getInformationalType());
    }

    // Any error or fatal error fails the operation regardless of accepted warnings.
    if (failuresOccured) {
      return true;
    }

    if (!warningsOccured) {
      return false;
    }

    for (int i = 0; i < informationalsList.size(); i++) {

      InformationalElement current = informationalsList.get(i);

      if (current.getInformationalType().equals(
        InformationalElement.InformationalType.kWarning)) {

        // A warning counts unless an equal one was accepted. Matching uses contains, so
        // InformationalElement.equals decides.
        if (ignoredWarningsList == null
            || !ignoredWarningsList.contains(current)) {

          return true;
        }
      }

    }
    // Only info elements and accepted warnings remain.
    return false;
  }

  /**
   * 
   * Returns an instance of the exception context {@linkplain InformationalException}.
   * 
   * @return The operation messages.
   */
  public InformationalException obtainInformationalAsException() {

    return obtainInformationalAsException(ProgramLocale
      .getDefaultServerLocale());
  }

  /**
   * 
   * Returns an instance of the exception context {@linkplain InformationalException} using the specified locale
   * language.
   * 
   * @param locale The language locale.
   * 
   * @return The exception context with an according language.
   */
  public InformationalException obtainInformationalAsException(String locale) {

    return obtainInformationalAsException(ProgramLocale.parseLocale(locale));
  }

  /**
   * 
   * Returns an instance of the exception context {@linkplain InformationalException} using the specified locale
   * language.
   * 
   * @param locale The language locale.
   * 
   * @return The exception context with an according language.
   */
  public InformationalException obtainInformationalAsException(Locale locale) {

    return buildAllExceptionsNoTrace(locale);
  }

  /**
   * 
   * Returns an array of strings with the informational details of the
   * exception context.
   * 
   * @return The informational details of the exception context.
   */
  public String[] obtainInformationalAsString() {

    // Each string is "type:field:packed_details", in list order, with accepted warnings left out.
    return buildAllExceptionsNoTrace().getExceptionDetails();
  }

  /**
   * Returns the exception context with no stack traces logged.
   * 
   * @return An instance of the operation messages.
   */
  private InformationalException buildAllExceptionsNoTrace() {

    return buildAllExceptionsNoTrace(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Returns the exception context with no stack traces logged.
   * 
   * @param locale The language locale.
   * 
   * @return An instance of the operation messages.
   */
  private InformationalException buildAllExceptionsNoTrace(String locale) {

    return buildAllExceptionsNoTrace(ProgramLocale.parseLocale(locale));
  }

  /**
   * Returns the exception context with no stack traces logged.
   * 
   * @param locale The language locale.
   * @return An instance of the exception context.
   */
  private InformationalException buildAllExceptionsNoTrace(Locale locale) {

    // The exception is sized from the filtered list, so index i always has a slot. Example: three
    // elements, one an accepted warning, give an exception of two.
    LinkedList<InformationalElement> elements = filterIgnoredWarningsFromList();

    InformationalException e = new InformationalException(elements.size());

    for (int i = 0; i < elements.size(); i++) {

      InformationalElement current = elements.get(i);

      // A trace goes into cumulativeStackTrace when the element is loggable or server calls are
      // traced; nothing is logged here.
      boolean loggable = current.isLoggable() || Trace.tracingServerCalls();

      e.addExceptionDetails(i, current.getInformationalType().toString(),
        current.getFieldName(), current.getInformationalDetails(),
        current.getMessage(locale), current.getLog(), loggable);
    }
    return e;
  }

  private InformationalException
    buildAllExceptionsWithRemoteExceptionElementsNoTrace() {

    LinkedList<InformationalElement> elements = filterIgnoredWarningsFromList();

    InformationalException e = new InformationalException(elements.size());

    for (int i = 0; i < elements.size(); i++) {

      InformationalElement current = elements.get(i);

      e.addExceptionDetails(i, "", "", current.getInformationalDetails(), "",
        "", false);

    }
    
    return e;
  }

  /**
   * Itterates over list of informationals and filters out any warnings that
   * match the list of warnings that to be ignored.
   * 
   * @return A list of informationals excluding the warnings that has been
   * ignored from the list of ignored warnings
   */
  private LinkedList<InformationalElement> filterIgnoredWarningsFromList() {

    LinkedList<InformationalElement> acceptedInformationalElements =
      new LinkedList<InformationalElement>();

    // Keeps insertion order; only warnings are checked against the accepted list.
    for (int i = 0; i < informationalsList.size(); i++) {

      InformationalElement current = informationalsList.get(i);

      if (current.getInformationalType().equals(
        InformationalElement.InformationalType.kWarning)) {

        if (ignoredWarningsList == null
            || !ignoredWarningsList.contains(current)) {

          acceptedInformationalElements.add(current);
        }
      } else {
        acceptedInformationalElements.add(current);
      }
    }
    return acceptedInformationalElements;
  }

  /**
   * return all informationals messages for a given field name.
   * 
   * @param fieldName
   * @return Informationals messages for a given field name.
   */

  public LinkedList<InformationalElement> getMessagesForField(String fieldName) {

    LinkedList<InformationalElement> resultList =
      new LinkedList<InformationalElement>();

    for (int i = 0; i < informationalsList.size(); i++) {

      InformationalElement element = informationalsList.get(i);

      // Reads the whole list, accepted warnings included. A stored element with a null field name
      // throws NullPointerException.
      if (element.getFieldName().equals(fieldName)) {

        resultList.add(element);
      }
    }
    return resultList;
  }

  /**
   * Accepts a warning informational for a given field name.
   * 
   * @param fieldName
   * @param acceptedException
   */

  public void acceptWarning(String fieldName, AppException acceptedException) {

    // Accepting removes nothing. It only makes equal warnings be skipped when exceptions are
    // built, including warnings added later.
    InformationalElement ignoredWarning =
      new InformationalElement(acceptedException, fieldName,
        InformationalElement.InformationalType.kWarning);

    ignoredWarningsList.add(ignoredWarning);
  }

  /**
   * set the failure and warning status indicator flags.
   * 
   * @param level the type of the informational added
   */
  private void setCachedIndicators(InformationalElement.InformationalType level) {

    // Info sets neither flag; a null level throws NullPointerException.
    if (level.equals(InformationalElement.InformationalType.kFatalError)) {

      failuresOccured = true;

      return;
    }

    if (level.equals(InformationalElement.InformationalType.kError)) {

      failuresOccured = true;

      return;
    }

    if (level.equals(InformationalElement.InformationalType.kWarning)) {

      warningsOccured = true;

      return;
    }
  }

  /**
   * Builds an instance of
   * {@linkplain InformationalException}.
   * 
   * @param informationalElement element in question
   * @return An instance of {@linkplain InformationalException}
   */
  private InformationalException buildAndLogException(
    InformationalElement informationalElement) {

    return buildAndLogException(informationalElement,
      ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Builds an instance of
   * {@linkplain InformationalException} using a specified
   * language locale.
   * 
   * @param informationalElement element in question
   * @param locale The language locale.
   * @return An instance of {@linkplain InformationalException}
   * .
   */
  private InformationalException buildAndLogException(
    InformationalElement informationalElement, String locale) {

    return buildAndLogException(informationalElement,
      ProgramLocale.parseLocale(locale));
  }

  /**
   * Builds an instance of
   * {@linkplain InformationalException} using a specified
   * language locale.
   * 
   * @param informationalElement element in question
   * @param locale The language locale.
   * @return An instance of {@linkplain InformationalException}
   * .
   */
  private InformationalException buildAndLogException(
    InformationalElement informationalElement, Locale locale) {

    InformationalException informationalException =
      new InformationalException(1);

    // For an accepted warning the returned exception has zero details and nothing is logged.
    if (informationalElement.getInformationalType().equals(
      InformationalElement.InformationalType.kWarning)) {

      if (ignoredWarningsList != null
          && ignoredWarningsList.contains(informationalElement)) {
        return new InformationalException();
      }
    }
    boolean loggable =
      informationalElement.isLoggable() || Trace.tracingServerCalls();

    informationalException.addExceptionDetails(0, informationalElement
        .getInformationalType().toString(),
      informationalElement.getFieldName(),
      informationalElement.getInformationalDetails(),
      informationalElement.getMessage(locale),
      informationalElement.getLog(), loggable);

    // Warnings log at info level, everything else at error level.
    if (Trace.atLeast(Trace.kTraceOn)) {

      if (informationalElement.getInformationalType().equals(
        InformationalElement.InformationalType.kWarning)) {

        String errorMessage =
          " " + Arrays.asList(informationalException.getExceptionDetails());
        Trace.kTopLevelLogger.info(errorMessage);

      } else {

        String errorMessage =
          " " + Arrays.asList(informationalException.getExceptionDetails());
        Trace.kTopLevelLogger.error(errorMessage);
      }
    }
    return informationalException;
  }
}
