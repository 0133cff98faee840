package norvora.util.factory;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import norvora.util.type.BizInterface;

/**
 * This class is used to programmatically configure the binding of a mock of an interface in Guice.
 */
public final class MockBinder {

  /**
   * The name of the bindings which is used to record mocked classes.
   *
   */
  public static final String kMockBindingsName = "MockBindings";

  /**
   * Records which classes were bound through this binder. The value is always true, so only the
   * key set carries information.
   */
  private final MapBinder<Class<?>, Boolean> mockBindings;
  private final Binder binder;

  private MockBinder(Binder binder) {
    this.binder = binder;
    // Every MockBinder on the same Binder contributes to one merged map named kMockBindingsName.
    mockBindings = MapBinder.newMapBinder(binder, new TypeLiteral<Class<?>>() {},
        new TypeLiteral<Boolean>() {}, Names.named(kMockBindingsName));
  }

  /**
   * Create an instance of {@link MockBinder}.
   *
   * @param binder
   *          The {@link Binder} in which the mappings will be set.
   * @return The newly created {@link MockBinder} instance.
   */
  public static MockBinder newInstance(Binder binder) {
    return new MockBinder(binder);
  }

  /**
   * Bind a mock of an interface. This is used instead of {@code bind} from {@link Binder}.
   *
   * Each mocked class is registered in a {@code Map} of all mocks. The only types that can be
   * mocked are those annotated with {@link BizInterface}.
   *
   * @param clazz
   *          the interface type that will be mocked.
   * @return a builder for the binding.
   */
  public <T> AnnotatedBindingBuilder<T> bind(Class<T> clazz) {
    // Fails before anything is recorded, so a rejected class leaves neither a map entry nor a
    // binding.
    BizInterface biz = clazz.getAnnotation(BizInterface.class);
    if (biz == null) {
      throw new RuntimeException(
          String.format("Trying to mock an interface not annotated with @BizInterface: %s", clazz));
    }
    // The map entry is added before the binding builder is returned. The caller is still
    // responsible for completing the binding on the returned builder.
    mockBindings.addBinding(clazz).toInstance(true);
    return binder.bind(clazz);
  }

}
