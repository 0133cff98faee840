/*
 * Checks that a FactoryBinder entry, added when the GuiceInit injector is set up, changes the
 * class that a factory-style lookup creates. The helper newCounter reads a named map from
 * interface to implementation class out of the current injector. It falls back to CounterImpl when
 * the map or its Counter entry is absent. The test first sees the default class, then rebuilds the
 * injector with OtherCounter and sees the subclass. Finally it expects injector setup to fail when
 * CounterImpl itself is offered as the replacement.
 */
package norvora.util.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.internal.GuiceInit;
import norvora.util.test.app.impl.CounterImpl;
import norvora.util.test.app.intf.Counter;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A FactoryBinder binding in the GuiceInit injector replaces the class an
 * application factory returns.
 */
class FactoryBinderTest {

  /** A replacement of the counter implementation. */
  @BizInterface(BizInterfaceType.FACADE)
  public static class OtherCounter extends CounterImpl {
  }

  /**
   * Key of the named map binding; the type literal must match the bound type exactly, or
   * getExistingBinding finds nothing.
   */
  private static final Key<Map<Class<?>, Class<?>>> kBindings =
    Key.get(new TypeLiteral<Map<Class<?>, Class<?>>>() {},
      Names.named(FactoryBinder.kFactoryBindingsName));

  /**
   * What an application factory does: the class bound in place of the
   * interface, else the default implementation.
   */
  private static Counter newCounter() {
    // getExistingBinding returns null instead of creating a binding, so an injector set up without
    // any FactoryBinder leads to the default class.
    final Binding<Map<Class<?>, Class<?>>> binding =
      GuiceInit.getInjector().getExistingBinding(kBindings);
    final Class<?> impl = binding == null ? null
      : binding.getProvider().get().get(Counter.class);
    // The replacement is built by the injector with getInstance, not with new, so Guice constructs
    // it.
    return impl == null ? new CounterImpl()
      : (Counter) GuiceInit.getInjector().getInstance(impl);
  }

  @Test
  void aBoundSubclassReplacesTheFactorysClass() {
    // Before setUpInjector is called in this test, the lookup yields the default implementation.
    assertEquals(CounterImpl.class, newCounter().getClass());

    GuiceInit.setUpInjector(binder -> FactoryBinder.newInstance(binder)
      .bindSubclassWithReplacement(Counter.class, OtherCounter.class));
    assertEquals(OtherCounter.class, newCounter().getClass());

    // Naming the default class as its own replacement is refused with a runtime exception during
    // injector setup.
    assertThrows(RuntimeException.class, () -> GuiceInit.setUpInjector(
      binder -> FactoryBinder.newInstance(binder)
        .bindSubclassWithReplacement(Counter.class, CounterImpl.class)));
  }
}
