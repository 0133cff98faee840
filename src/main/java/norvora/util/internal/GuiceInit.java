package norvora.util.internal;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Class used to inject all implementation's Guice modules. This takes all
 * classes that implement the Module interface found by the service loader and
 * builds the Guice injector from them.
 */
public final class GuiceInit {

  /**
   * Set once by the static block and replaced by setUpInjector; getInjector returns whichever was
   * assigned last.
   */
  private static Injector stInjector;

  static {
    // Create the injector when the class is loaded.
    new GuiceInit();
  }

  private GuiceInit() {
    // Every Module registered with the service loader is instantiated here. A failure in any of
    // them fails class initialisation, so later use of the class throws.
    stInjector = Guice.createInjector(ServiceLoader.load(Module.class));
  }

  /**
   * Replace the injector with one built from the given modules only.
   * 
   * @param modules modules to build the injector from.
   */
  public static void setUpInjector(final Module... modules) {
    // Service-loaded modules are not included. With no arguments, the injector has no bindings of
    // its own.
    final List<Module> injectorModules = new ArrayList<Module>();

    for (final Module m : modules) {
      injectorModules.add(m);
    }
    // Objects already created by the previous injector keep their old bindings.
    stInjector = Guice.createInjector(injectorModules);
  }

  /**
   * Retrieve the application-visible <code>Injector</code> instance.
   * 
   * @return the configured <code>Injector</code> object.
   */
  public static Injector getInjector() {
    return stInjector;
  }
}
