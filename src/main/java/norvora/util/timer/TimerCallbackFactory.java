package norvora.util.timer;

import norvora.util.exception.AppRuntimeException;
import norvora.util.reflection.ReflectionUtils;
import norvora.util.resources.StringUtil;

/**
 * Creates the {@link TimerCallback} a timer task names.
 */
public final class TimerCallbackFactory {

  private TimerCallbackFactory() {
    // Prevent instantiation
  }

  /**
   * Creates an instance of the named timer callback class.
   *
   * @param className The class implementing {@link TimerCallback}, or null.
   * @return A new callback, or null when no class is named.
   * @throws AppRuntimeException If the class cannot be created.
   */
  public static TimerCallback newInstance(final String className) {

    if (StringUtil.isNullOrEmpty(className)) {
      return null;
    }
    try {
      return (TimerCallback) ReflectionUtils.getClass(className)
        .getDeclaredConstructor().newInstance();
    } catch (final ReflectiveOperationException e) {
      throw new AppRuntimeException(e);
    }
  }
}
