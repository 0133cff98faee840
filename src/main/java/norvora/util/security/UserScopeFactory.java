package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

/**
 * Factory of the user scope the application configures with the property
 * <code>norvora.custom.userscope.implementation</code> (the name of a class
 * implementing {@link UserScope}).
 */
public final class UserScopeFactory {

  /** The property naming the implementation. */
  private static final String kProperty =
      "norvora.custom.userscope.implementation";

  private UserScopeFactory() {
  }

  /**
   * Creates an instance of the configured user scope.
   *
   * @return a new instance, or null if none is configured
   * @throws AppRuntimeException if the class cannot be loaded or is not a
   * user scope
   */
  public static UserScope newInstance() throws AppRuntimeException {

    final String className = Configuration.getProperty(kProperty);

    if (StringUtil.isNullOrEmpty(className)) {
      return null;
    }
    try {
      return (UserScope) Class.forName(className).newInstance();
    } catch (final ClassNotFoundException e) {
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_CUSTOM_USERSCOPE_CLASS_NOT_FOUND, e);
      ae.arg(className);
      ae.arg(kProperty);
      throw new AppRuntimeException(ae);
    } catch (final ReflectiveOperationException e) {
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_USERSCOPE_CONFIGURATION_ERROR, e);
      ae.arg(className);
      ae.arg(kProperty);
      throw new AppRuntimeException(ae);
    } catch (final ClassCastException e) {
      final AppException ae = new AppException(
          INFRASTRUCTURE.RUN_ID_USERSCOPE_CONFIGURATION_ERROR, e);
      ae.arg(className);
      ae.arg(kProperty);
      throw new AppRuntimeException(ae);
    }
  }
}
