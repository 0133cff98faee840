package norvora.util.factory;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import norvora.util.type.BizInterface;

/**
 * This class is used to programmatically configure sub-class bindings for Guice.
 */
public final class FactoryBinder {

  /**
   * The name of the factory bindings which is used to create and inject an instance.
   *
   */
  public static final String kFactoryBindingsName = "FactoryBindings";

  /**
   * Maps each replaced class to the sub-class used in its place. The map is bound under
   * kFactoryBindingsName so it can be injected as a named Map.
   */
  private final MapBinder<Class<?>, Class<?>> factoryBinder;

  private FactoryBinder(Binder binder) {
    // Guice merges MapBinders created with the same key type, value type and annotation. Every
    // FactoryBinder on one Binder therefore adds to the same named map.
    factoryBinder = MapBinder.newMapBinder(binder, new TypeLiteral<Class<?>>() {},
        new TypeLiteral<Class<?>>() {}, Names.named(kFactoryBindingsName));
  }

  /**
   * Create an instance of {@link FactoryBinder}.
   *
   * @param binder
   *          The {@link Binder} in which the mappings will be set.
   * @return The newly created {@link FactoryBinder} instance.
   */
  public static FactoryBinder newInstance(Binder binder) {
    return new FactoryBinder(binder);
  }

  /**
   * Bind a sub-class so it will be used instead of the class it implements or extends.
   *
   * @param clazz
   *          the class which won't be used.
   * @param sub
   *          the sub-class which will be used in the place of {@code clazz}.
   */
  public <T> void bindSubclassWithReplacement(Class<T> clazz, Class<? extends T> sub) {
    // Verify that the class and the replacement have the @BizInterface annotation.
    BizInterface b1 = clazz.getAnnotation(BizInterface.class);
    BizInterface b2 = sub.getAnnotation(BizInterface.class);
    // Only the annotations are checked here. Binding the same clazz twice is rejected by Guice
    // when the injector is built, because duplicates are not permitted on this map.
    if (b1 != null && b2 != null) {
      factoryBinder.addBinding(clazz).toInstance(sub);
    } else {
      throw new RuntimeException(String
          .format("Class and replacement must be annotated with @BizInterface: %s, %s", clazz, sub));
    }
  }
}
