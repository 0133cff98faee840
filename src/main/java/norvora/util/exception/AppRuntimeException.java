package norvora.util.exception;

import norvora.util.message.CatEntry;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.ProgramLocale;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 *
 * Expands on RuntimeException to provide a nested exception which is guaranteed
 * to be an AppException.
 *
 */
public class AppRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final AppException appException;

  /**
   * Constructor.
   *
   * @param catEntry
   *          The message catalog entry.
   */
  public AppRuntimeException(CatEntry catEntry) {

    super();

    // No cause in this form, so the wrapped exception has no nested throwable and the stack dumps
    // add nothing.
    appException = new AppException(catEntry);
  }

  /**
   * Constructor.
   *
   * @param catEntry
   *          The message catalog entry.
   * @param throwable
   *          A nested throwable.
   */
  public AppRuntimeException(CatEntry catEntry, Throwable throwable) {

    super(throwable);

    // The throwable is both this exception's cause and the wrapped exception's nested throwable,
    // which also links an AppException cause into getNext.
    appException = new AppException(catEntry, throwable);
  }

  /**
   * Constructor.
   *
   * @param throwable
   *          A nested throwable.
   */
  public AppRuntimeException(Throwable throwable) {

    super(throwable);

    appException = new AppException(INFRASTRUCTURE.RUN_ID_RUNTIME, throwable);

    // Falls back to String.valueOf when the message is null, giving the throwable's toString, e.g.
    // "java.lang.NullPointerException"; a null throwable throws NullPointerException here.
    if (throwable.getMessage() != null) {
      appException.arg(throwable.getMessage());
    } else {
      appException.arg(String.valueOf(throwable));
    }
  }

  /**
   * Returns the wrapped application exception.
   *
   * @return The application exception.
   */
  public AppException getAppException() {

    return appException;
  }

  /**
   * Return a message from the catalog per the system default locale with
   * updated arguments to reflect current arguments returned from
   * {@link #getAppException().getArguments()}.
   */
  @Override
  public String toString() {

    return toString(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getAppException().getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String toString(String locale) {

    return toString(ProgramLocale.parseLocale(locale));
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getAppException().getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String toString(Locale locale) {

    // All text comes from the wrapped exception, so the RuntimeException detail message is never
    // used.
    return getAppException().toString(locale);
  }

  /**
   * Overloaded {@link #printStackTrace()} and dumps the runtime exception
   * stack trace and the nested application exception stack trace to standard
   * err.
   */
  @Override
  public void printStackTrace() {

    super.printStackTrace();

    // The nested dump comes from the wrapped exception, which holds the same throwable passed to
    // the constructor.
    final Throwable throwable = appException.getNestedThrowable();

    if (throwable != null) {
      System.err.println("nested exception is:");
      throwable.printStackTrace();
    }
  }

  /**
   * Overloaded {@link #printStackTrace()} and dumps the runtime exception
   * stack trace and the nested application exception stack trace to the
   * stream.
   *
   * @param stream
   */
  @Override
  public void printStackTrace(PrintStream stream) {

    super.printStackTrace(stream);

    final Throwable throwable = appException.getNestedThrowable();

    if (throwable != null) {
      try {
        stream.write("nested exception is:\n".getBytes("UTF-8"));
      } catch (IOException e) {
        // Should never occur.
      }
      throwable.printStackTrace(stream);
    }
  }

  /**
   * Overloaded {@link #printStackTrace()} and dumps the runtime exception
   * stack trace and the nested application exception stack trace to the
   * writer.
   *
   * @param writer
   */
  @Override
  public void printStackTrace(PrintWriter writer) {

    super.printStackTrace(writer);

    final Throwable throwable = appException.getNestedThrowable();

    if (throwable != null) {
      writer.write("nested exception is:\n");
      throwable.printStackTrace(writer);
    }
  }

  /**
   * Overridden so the catalogue text is returned instead of the cause's toString that
   * RuntimeException would otherwise store.
   */
  @Override
  public String getMessage() {

    return getMessage(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getAppException().getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String getMessage(String locale) {

    return getMessage(ProgramLocale.parseLocale(locale));
  }

  /**
   * Return a message from the catalog per the supplied <code>locale</code>
   * string identifier with updated arguments to reflect current arguments
   * returned from {@link #getAppException().getArguments()}.
   *
   * @param locale
   *          The locale to return the message for.
   */
  public String getMessage(Locale locale) {

    // Delegates so the message always reflects the wrapped exception's current arguments.
    return appException.getMessage(locale);
  }
}
