package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

/**
 * The factory singleton class for the DatabaseWriteCallback interface.
 * <p>
 * To register your own implementation, set the following property in your
 * local external configuration file:
 * <code>norvora.custom.dataaccess.databasewritecallback</code>
 * <p>
 * This property must be set to a class that implements the
 * <code>norvora.util.dataaccess.DatabaseWriteCallback interface</code>.
 *
 */
public final class DatabaseWriteCallbackFactory {

  /**
   * Singleton instance of the DatabaseWriteCallback implementation
   */
  private static DatabaseWriteCallback stDatabaseWriteCallbackImpl = null;

  /**
   * Private Constructor.
   */
  private DatabaseWriteCallbackFactory() {// Private Constructor
  }

  /**
   * Retrieves the DatabaseWriteCallback instance.
   *
   * @return the instance to a class that implements
   * <code>norvora.util.dataaccess.DatabaseWriteCallback</code>, or null if
   * no implementation is configured
   *
   * @throws AppRuntimeException
   * AppRuntimeException
   */
  public static DatabaseWriteCallback newInstance()
    throws AppRuntimeException {

    // After the first successful lookup the cached instance is returned, and property changes are
    // ignored until clearInstance is called.
    if (stDatabaseWriteCallbackImpl != null) {
      return stDatabaseWriteCallbackImpl;
    }

    final String databaseUpdateListenerClassName =
      Configuration
        .getProperty("norvora.custom.dataaccess.databasewritecallback");

    // Nothing is cached in this case, so the property is read again on every call until it is set.
    if (StringUtil.isNullOrEmpty(databaseUpdateListenerClassName)) {
      return null;
    }

    Class<?> callbackClass = null;
    Object instance = null;
    try {
      callbackClass = Class.forName(databaseUpdateListenerClassName);
    } catch (final ClassNotFoundException cnfe) {
      final AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_DATABASE_WRITE_CALLBACK_CLASS_NOT_FOUND,
        cnfe);
      e.arg(databaseUpdateListenerClassName);
      e.arg("norvora.custom.dataaccess.databasewritecallback");
      throw new AppRuntimeException(e);
    }

    try {
      // Any construction failure, including a missing accessible no-argument constructor, is
      // wrapped in AppRuntimeException.
      instance = callbackClass.newInstance();
    } catch (final Exception e) {
      throw new AppRuntimeException(e);
    }

    // The type check runs after instantiation, so the constructor of a rejected class has already
    // executed.
    if (!(instance instanceof DatabaseWriteCallback)) {
      final AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_INVALID_DATABASE_WRITE_CALLBACK_CLASS);
      e.arg(callbackClass.getName());
      e.arg("norvora.custom.dataaccess.databasewritecallback");
      e.arg(DatabaseWriteCallback.class.getName());
      throw new AppRuntimeException(e);
    }

    // The instance is only cached once it has passed the type check.
    stDatabaseWriteCallbackImpl = (DatabaseWriteCallback) instance;
    return stDatabaseWriteCallbackImpl;
  }

  /**
   * Method to clear down any singleton instance held by the factory and the
   * configured implementation class name.
   */
  public static void clearInstance() {

    // Clearing the property as well means the next newInstance returns null unless the property is
    // set again.
    stDatabaseWriteCallbackImpl = null;
    Configuration
      .setProperty("norvora.custom.dataaccess.databasewritecallback", null);
  }

}
