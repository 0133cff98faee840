package norvora.util.ctm.bom;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.message.INFRASTRUCTURE;

import java.lang.reflect.InvocationTargetException;

public final class BOMExceptionHandlerUtils {

  private BOMExceptionHandlerUtils() {

    // Prevent instantiation.
  }

  /**
   * Creates an AppException object with the message
   * of ID_BOMHELPER_INVALID_CLASS and adds the name of
   * the passed BusinessObject as an argument to the message.
   *
   * This method is to be called from within the catch-block of
   * any IllegalArgumentException occurs during the invocation
   * by reflections API, which when invoked is encapsulated inside
   * an AppException.
   *
   * @param exception
   *          The caught exception.
   * @param businessObject
   *          The Business Object Module the method was invoked on.
   *
   * @return The {@code AppException} with the message
   *         INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS
   */
  public static AppException handleIllegalArgumentException(
    IllegalArgumentException exception, Object businessObject) {

    // Returns the exception instead of throwing it, so callers write "throw handle...". The
    // compiler then sees that the catch block ends. businessObject must be non-null because its
    // class name is added as the message argument.
    AppException appException =
      new AppException(INFRASTRUCTURE.ID_BOMHELPER_INVALID_CLASS, exception);

    appException.arg(businessObject.getClass().getName());

    return appException;

  }

  /**
   * Creates an AppException object with the message
   * of ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS and adds the name of
   * the passed BusinessObject as an argument to the message.
   *
   * This method is to be called from within the catch-block of
   * any IllegalAccessException occurs during the invocation
   * by reflections API, which when invoked is encapsulated inside
   * an AppException.
   *
   * @param exception
   *          The caught exception.
   * @param businessObject
   *          The Business Object Module the method was invoked on.
   *
   * @return The {@code AppException} with the message
   *         INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS
   */
  public static AppException handleIllegalAccessException(
    IllegalAccessException exception, Object businessObject) {

    // Same contract as handleIllegalArgumentException: callers throw the returned exception, and
    // businessObject must be non-null.
    AppException appException =
      new AppException(
        INFRASTRUCTURE.ID_BOMHELPER_UNABLE_ACCESS_CLASS_FIELDS, exception);
    appException.arg(businessObject.getClass().getName());
    return appException;
  }

  /**
   * If the targetException is of type {@code AppException} or its sub-class
   * then the same targetException is thrown. If the targetException is of any
   * other type than {@code AppException}, or is missing, then
   * {@code BusinessObjectHelper#throwUnhandledServerError()} is called with
   * the current exception.
   *
   * This method is to be called within catch block of an
   * InvocationTargetException of any methods invoked by reflections API.
   *
   * @param exception
   *          The caught exception.
   * @param businessObject
   *          The Business Object Module the method was invoked on.
   *
   * @throws AppException
   *           If the targetException is of type {@code AppException} or its
   *           sub-class then the same targetException is thrown.
   * @throws InformationalException
   *           If the targetException is of any other type than
   *           {@code AppException} then
   *           {@code BusinessObjectHelper#throwUnhandledServerError()} is
   *           called with the current exception.
   */
  public static void handleInvocationTargetException(
    InvocationTargetException exception, Object businessObject)
    throws AppException, InformationalException {

    // The target is the exception thrown from inside the method that was invoked reflectively.
    Throwable targetException = exception.getTargetException();

    if (targetException == null) {
      // A missing target and a non-AppException target take the same path. The wrapper itself is
      // passed along, so its cause chain is kept.
      BusinessObjectHelper.throwUnhandledServerError(exception, businessObject);
    }

    else if (targetException instanceof AppException) {
      // Rethrown unchanged, so the caller sees the hook's own AppException and message rather than
      // the reflection wrapper.
      throw (AppException) targetException;
    }

    else {
      BusinessObjectHelper.throwUnhandledServerError(exception, businessObject);

    }

  }

}
