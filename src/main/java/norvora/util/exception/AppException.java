package norvora.util.exception;

import norvora.util.common.util.MessageUtil;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.message.CatEntry;
import norvora.util.resources.ProgramLocale;
import norvora.util.resources.Trace;
import norvora.util.type.CodeTableItemIdentifier;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.Money;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 *
 * Resource formatted exception.
 *
 */
public class AppException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Raw catalogue text and the locale it was fetched for; refreshed by getRawText when the locale
   * changes.
   */
  private String cachedRawText;

  private Locale cachedRawTextLocale;

  private final CatEntry catEntry;

  /**
   * Stays null until the first arg call or getArguments; holds mixed argument types in the order
   * they were added.
   */
  private ArrayList arguments;

  private AppException chainedException;

  private boolean loggable;

  private Throwable nestedThrowable;

  /**
   * Constructor.
   *
   * @param catEntryIn The getMessage message catalog entry.
   */
  public AppException(CatEntry catEntryIn) {

    catEntry = catEntryIn;

    // Monitoring failures are caught and printed so that building an exception never fails because
    // of stats collection.
    try {
      if (NorvoraJMX.isJmxMonitoringEnabled()) {
        NorvoraServerCoreStats.addExceptionStats(this);
      }
    } catch (Throwable e) {
      e.printStackTrace(System.out);
    }
  }

  /**
   * Constructor.
   *
   * @param catEntryIn The getMessage message catalog entry.
   * @param throwable A nested throwable / exception.
   */
  public AppException(CatEntry catEntryIn, Throwable throwable) {

    super(throwable);

    catEntry = catEntryIn;

    try {
      if (NorvoraJMX.isJmxMonitoringEnabled()) {
        NorvoraServerCoreStats.addExceptionStats(this);
      }
    } catch (Throwable e) {
      e.printStackTrace(System.out);
    }

    // The nested throwable is the same object passed to Exception as the cause.
    nestedThrowable = throwable;

    // Only AppException causes form the getNext chain; an AppRuntimeException contributes its
    // wrapped AppException, and any other throwable leaves the chain empty.
    if (throwable instanceof AppException) {
      chainedException = (AppException) throwable;
    } else if (throwable instanceof AppRuntimeException) {
      chainedException = ((AppRuntimeException) throwable).getAppException();
    }
  }

  private void initArgs() {

    if (arguments == null) {

      arguments = new ArrayList();
    }
  }

  /**
   * Add long argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(long arg) {

    // Boxed and routed through arg(Number), so it is stored as a Long.
    return arg(Long.valueOf(arg));
  }

  /**
   * Add double argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(double arg) {

    return arg(new Double(arg));
  }

  /**
   * Add number argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(Number arg) {

    // Each arg call returns this, so arguments can be chained and are kept in call order, e.g. new
    // AppException(e).arg("a").arg(3).
    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Add bool argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(boolean arg) {

    initArgs();

    // Stored as a Boolean; the round trip through String yields the same value as
    // Boolean.valueOf(arg).
    arguments.add(Boolean.valueOf(String.valueOf((arg))));

    return this;
  }

  /**
   * Add char argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(char arg) {

    initArgs();

    arguments.add(Character.valueOf(arg));

    return this;
  }

  /**
   * Add String argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(String arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Add StingBuffer argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(StringBuffer arg) {

    initArgs();

    // Stored as a String snapshot, so later changes to the buffer are not reflected; a null buffer
    // throws NullPointerException.
    arguments.add(arg.toString());

    return this;
  }

  /**
   * Add Date argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(Date arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Add DateTime argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(DateTime arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Add Money argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(Money arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Add CodeTableItemIdentifier argument to #arguments
   *
   * @param arg
   *
   * @return AppException
   */
  public AppException arg(CodeTableItemIdentifier arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Chained AppException.
   *
   * @return null if not dictated by constructor.
   */
  public AppException getNext() {

    return chainedException;
  }

  /**
   * Return the catalog entry identifing this application exception.
   *
   * @return catEntry
   */
  public CatEntry getCatEntry() {

    return catEntry;
  }

  /**
   * Return arguments
   *
   * @return arguments list, initialised if not yet present.
   */
  public ArrayList getArguments() {

    // Creates the list if needed and returns the live list, so callers can add to it directly.
    initArgs();

    return arguments;
  }

  /**
   * Override the contract of equals method, it is essential that we are able
   * to compare AppException but a number of attributes of AppException might
   * be absent e.g cached string might not be there. In addition we can utilise
   * the unique reference to the catalogue entry as a means of comparison for
   * equality check. Hence we just use the catalogue entry object as a means
   * of comparison.
   */
  @Override
  public boolean equals(Object rightHandSide) {

    // Equality and hashCode rest only on the catalogue entry, so two exceptions with different
    // arguments but the same entry compare equal.
    if (!(rightHandSide instanceof AppException)) {

      return false;
    }

    AppException local = (AppException) rightHandSide;

    // We compare the catalogue entries, catalogue entries are unique.
    return getCatEntry().equals(local.getCatEntry());
  }

  /**
   * Compares the catalogue entry of this exception with that of the passed
   * catalogue entry supplied. If they are equal the then this exception is
   * deemed to be equal to the supplied catalogue entry.
   *
   * @param rightHandSide
   *          the catalogue entry to compare.
   *
   * @return true if the catalogue entry for this exception matches that of the
   *         supplied catalogue entry.
   */
  public boolean equals(CatEntry rightHandSide) {

    return rightHandSide.equals(this.catEntry);
  }

  @Override
  public int hashCode() {

    return getCatEntry().hashCode();
  }

  /**
   * It's necessary to differentiate between an app exception that warrants
   * logging and an app exception that does not. This method allows you to set
   * the indicator.
   *
   * @param indicator
   */
  public void setLoggable(boolean indicator) {

    loggable = indicator;
  }

  /**
   * Differentiates between a loggable app exception and a non loggable app
   * exception. An application exception is defined as loggable if its next
   * exception or any of its next exceptions are loggable.
   *
   * @return determined using {@link #setLoggable(boolean)}.
   */
  public boolean isLoggable() {

    // Walks the getNext chain and stops at the first loggable link; e.g. this false, next false,
    // the one after true gives true.
    boolean shouldLog = loggable;
    AppException c = getNext();

    while (c != null && !shouldLog) {
      shouldLog = c.loggable;
      c = c.getNext();
    }

    return shouldLog;
  }

  /**
   * Returns a string containing <code>this</code> and optionally any nested
   * exceptions stack dumps as a formatted application log.
   *
   * @return String
   */
  public String getLog() {

    StringBuffer result = new StringBuffer();

    AppException e = this;

    // Appends one stack dump per link of the getNext chain, starting with this exception.
    while (e != null) {
      StringWriter writer = new StringWriter();
      PrintWriter w = new PrintWriter(writer);

      e.printStackTrace(w);
      result.append(writer.toString());

      e = e.getNext();
    }

    return result.toString();
  }

  /**
   * Writes a formatted application log showing a stack trace of <code>this</code>.
   *
   * The log is written at error level to the top level logger.
   */
  public void writeLog() {

    writeLog(Trace.kTopLevelLogger);
  }

  /**
   * Writes a formatted application log showing a stack trace of <code>this</code>.
   *
   * The log is written at error level to the supplied logger.
   *
   * @param logger
   */
  public void writeLog(Logger logger) {

    // The text is built before locking so the lock on the logger is held only for the write.
    final String logText = getLog();

    synchronized (logger) {

      logger.error(logText);
    }
  }

  /**
   * Overloaded {@link #printStackTrace()} method.
   *
   */
  @Override
  public void printStackTrace() {

    super.printStackTrace();

    if (nestedThrowable != null) {
      System.err.println("nested exception is:");
      nestedThrowable.printStackTrace();
    }
  }

  /**
   * Overloaded {@link #printStackTrace(PrintStream)} method.
   *
   * @param stream
   */
  @Override
  public void printStackTrace(PrintStream stream) {

    super.printStackTrace(stream);

    if (nestedThrowable != null) {
      try {
        // UTF-8 is always supported by the platform, so the encoding exception cannot arise here.
        stream.write("nested exception is:\n".getBytes("UTF-8"));
      } catch (IOException e) {
        // Should never occur.
      }
      nestedThrowable.printStackTrace(stream);
    }
  }

  /**
   * Overloaded {@link #printStackTrace(PrintWriter)} method.
   *
   * @param writer
   */
  @Override
  public void printStackTrace(PrintWriter writer) {

    super.printStackTrace(writer);

    if (nestedThrowable != null) {
      writer.write("nested exception is:\n");
      nestedThrowable.printStackTrace(writer);
    }
  }

  /**
   * Access the nested throwable from this application exception.
   *
   * @return null if one does not exist.
   */
  public Throwable getNestedThrowable() {

    return nestedThrowable;
  }

  /**
   * Return the raw text after a lookup of the catalog message per the supplied
   * <code>locale</code>.
   *
   * @param locale
   *          The locale to return the message for.
   *
   * @return The raw text
   */
  private String getRawText(Locale locale) {

    // Locales are compared by reference, so an equal but distinct Locale object triggers a fresh
    // catalogue lookup.
    if ((cachedRawText == null) || (cachedRawTextLocale == null)
        || cachedRawTextLocale != locale) {

      cachedRawText = getCatEntry().getMessageText(locale);
      cachedRawTextLocale = locale;
    }

    return cachedRawText;
  }

  /**
   * Converts this AppException to a SvrRemoteException, which is then thrown
   * over RMI.
   *
   * Does not serialize any runtime exceptions that are wrapped inside the
   * application exception.  Doesn't store any information about this in the
   * remote exception thrown back to the client side.
   *
   *
   * @param locale
   *
   * @return SvrRemoteException version of AppException.
   */
  public SvrRemoteException toRemoteException(Locale locale) {
    return toRemoteException(locale, false);
  }

  /**
   * Converts this AppException to a SvrRemoteException, which is then thrown
   * over RMI.
   *
   * If there is an exception to serial in this exception, then this flag is set
   * to true.  On the client side when the conversion from remote exception to
   * AppException, there will be an AppRuntimeException embedded
   * inside, with the stack being a reference to the exception to serialize.
   *
   *
   * @param locale
   * @param containsRuntimeException
   *
   * @return SvrRemoteException version of AppException.
   */
  public SvrRemoteException toRemoteException(Locale locale, boolean containsRuntimeException) {

    // The type string is "0", the byte code of kFatalError.
    return new SvrRemoteException(
      InformationalElement.InformationalType.kFatalError.toString(),
      "", toInformationalDetails(), getMessage(locale), containsRuntimeException);
  }

  String toInformationalDetails() {

    // Arguments may still be null here if no arg call was ever made.
    return MessageUtil.packMessage(getCatEntry().getCatalog().getCatalogName(),
      getCatEntry().getEntry(), arguments);
  }

  /**
   * Return a message from the catalog per the system default locale with
   * updated arguments to reflect current arguments returned from
   * {@link #getArguments()}.
   */
  @Override
  public String toString() {

    return toString(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String toString(String locale) {

    return toString(ProgramLocale.parseLocale(locale));
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * with updated arguments to reflect current arguments returned from
   * {@link #getArguments()}.
   *
   * @param locale
   *          The computer readable locale identifier per ISO 3166-1 alpha 2
   *          standard.
   *
   * @see {@link ProgramLocale#parseLocale(String)}
   */
  public String toString(Locale locale) {

    String catName = getCatEntry().getCatalog().getCatalogName();

    // Extract only class non-qualified part as catalog name.
    int posDot = catName.lastIndexOf('.');
    // Keeps only the part after the last dot, e.g. "a.b.Cat" gives "Cat"; a name without a dot is
    // used whole.
    if (posDot > -1) {
      catName = catName.substring(posDot + 1);
    }

    // Result format is "<catalog>:<entry>: <message>".
    final StringBuilder sb = new StringBuilder().append(catName);
    sb.append(":");
    sb.append(this.getCatEntry().getEntry());
    sb.append(":");
    sb.append(" ");
    sb.append(this.getMessage(locale));

    return sb.toString();
  }

  @Override
  public String getMessage() {

    return getMessage(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String getMessage(String locale) {

    return getMessage(ProgramLocale.parseLocale(locale));
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * with updated arguments to reflect current arguments returned from
   * {@link #getArguments()}.
   *
   * @param locale
   *          The computer readable locale identifier per ISO 3166-1 alpha 2
   *          standard.
   *
   * @see {@link ProgramLocale#parseLocale(String)}
   */
  public String getMessage(Locale locale) {

    // Arguments are merged on every call, so arguments added after construction appear in the
    // message; only the raw text is cached.
    return norvora.util.message.MessageUtil.mergeTextAndArguments(
      getRawText(locale), arguments, locale);
  }

}
