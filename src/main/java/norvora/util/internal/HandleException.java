package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.InformationalManager;
import norvora.util.exception.SvrRemoteException;
import norvora.util.resources.ProgramLocale;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Locale;

/**
 * Converts whatever a business method call threw into the
 * {@link SvrRemoteException} the client sees, its message the catalog text
 * in the locale of the call.
 */
public final class HandleException {

  private HandleException() {
    // Prevent instantiation
  }

  /**
   * Converts a throwable to the remote exception the client sees.
   * <ul>
   * <li>an {@link AppException} gives its message (logged if it is
   * loggable);</li>
   * <li>an {@link InformationalException} gives its informationals, in the
   * call's locale when they are those of the current call;</li>
   * <li>an {@link AppRuntimeException} or any other throwable is logged with
   * its stack trace and gives the message of its application exception
   * ({@link norvora.util.message.INFRASTRUCTURE#RUN_ID_RUNTIME} for others),
   * flagged as a runtime exception;</li>
   * <li>a {@link SvrRemoteException} (of a nested call) is passed on.</li>
   * </ul>
   *
   * @param throwable The throwable.
   * @param locale The program locale of the call, or null for the server's
   * default locale.
   * @return The remote exception.
   */
  public static SvrRemoteException getRemoteException(
    final Throwable throwable, final String locale) {

    final Locale callLocale = ProgramLocale.parseLocale(
      locale == null ? ProgramLocale.getDefaultServerLocale() : locale);

    if (throwable instanceof SvrRemoteException) {
      return (SvrRemoteException) throwable;
    }

    if (throwable instanceof InformationalException) {
      InformationalException informational =
        (InformationalException) throwable;
      final InformationalManager manager =
        TransactionInfo.getInformationalManager();
      if (manager != null) {
        final InformationalException inCallLocale =
          manager.obtainInformationalAsException(callLocale);
        if (inCallLocale.equals(informational)) {
          informational = inCallLocale;
        }
      }
      return new SvrRemoteException(informational.getExceptionDetails(),
        informational.getLocalisedException(), false);
    }

    if (throwable instanceof AppException) {
      final AppException appException = (AppException) throwable;
      if (appException.isLoggable()) {
        appException.writeLog();
      }
      return appException.toRemoteException(callLocale);
    }

    final AppRuntimeException runtimeException;
    if (throwable instanceof AppRuntimeException) {
      runtimeException = (AppRuntimeException) throwable;
    } else {
      runtimeException = new AppRuntimeException(throwable);
    }
    Trace.kTopLevelLogger.error(runtimeException.getMessage(), throwable);

    return runtimeException.getAppException().toRemoteException(callLocale,
      true);
  }
}
