package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

/**
 * A factory class to give access to the configured transaction callbacks.
 *
 * @see TransactionCallback
 */
public final class TransactionCallbackFactory {

  /**
   * Cached TransactionCallback implementation.
   */
  private static TransactionCallback stTransactionCallbackImpl;

  /**
   * Private constructor to prevent instantiation.
   */
  private TransactionCallbackFactory() {

  }

  /**
   * Static method to get the configured TransactionCallback instance. The
   * instance is created on first use and cached afterwards.
   *
   * @return The TransactionCallback instance, or null if none is configured.
   *
   * @throws AppRuntimeException
   *           If an error occurs when instantiating the instance.
   */
  public static TransactionCallback newInstance() throws AppRuntimeException {

    // Check if the implemetor is already cached
    if (stTransactionCallbackImpl != null) {

      // Return the cached value
      return stTransactionCallbackImpl;
    }

    // Get the class name of the implemented Callback class.
    String transactionEventClassName = Configuration.getProperty("norvora.custom.dataaccess.transactioncallback");

    // If not found then return null.
    if (StringUtil.isNullOrEmpty(transactionEventClassName)) {

      // Null is not cached, so the property is read again on every call until a class name is
      // configured.
      return null;
    }

    // Any failure below leaves the cache empty, so a bad configuration fails again on each call
    // rather than once.
    Class<?> callbackClass = null;
    Object instance;

    try {
      callbackClass = Class.forName(transactionEventClassName);
    } catch (ClassNotFoundException cnfe) {
      // The custom transaction callback class could not be found.
      AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_TRANSACTION_CALLBACK_CLASS_NOT_FOUND, cnfe);
      e.arg(transactionEventClassName);
      e.arg("norvora.custom.dataaccess.transactioncallback");
      throw new AppRuntimeException(e);
    }

    try {
      // Needs a public no-arg constructor; any failure creating the instance is wrapped as a
      // generic runtime error.
      instance = callbackClass.newInstance();
    } catch (Exception e) {
      throw new AppRuntimeException(e);
    }

    // The class is instantiated before its type is checked, so a class of the wrong type still has
    // its constructor run.
    if (!(instance instanceof TransactionCallback)) {
      AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_INVALID_TRANSACTION_CALLBACK_CLASS);
      e.arg(callbackClass.getName());
      e.arg("norvora.custom.dataaccess.transactioncallback");
      e.arg(TransactionCallback.class.getName());
      throw new AppRuntimeException(e);
    }

    // Cache the implementation
    stTransactionCallbackImpl = (TransactionCallback) instance;

    // Return an instance of the class.
    return stTransactionCallbackImpl;

  }

  /**
   * Clears the cached implementation and sets the configured implementation
   * class name to <code>null</code>, so that the configuration can be changed
   * through
   * <code>{@link norvora.util.resources.Configuration#setProperty(String, String)}</code>.
   */
  public static void clearInstance() {

    // Clearing both the cache and the property means the next newInstance returns null until the
    // property is set again.
    stTransactionCallbackImpl = null;

    Configuration.setProperty(
      "norvora.custom.dataaccess.transactioncallback",
      null);
  }

}
