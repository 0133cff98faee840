package norvora.util.reflection;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

  private ReflectionUtils() {
    // Prevent instantiation
  }

  /**
   * Loads a class by name, through the thread's context class loader where
   * there is one.
   *
   * @param className The fully qualified class name.
   * @return The class.
   * @throws ClassNotFoundException If the class cannot be found.
   */
  public static Class<?> getClass(final String className)
    throws ClassNotFoundException {

    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return Class.forName(className, true,
      loader != null ? loader : ReflectionUtils.class.getClassLoader());
  }
}
