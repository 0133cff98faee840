package norvora.util.test.app.fact;

import norvora.util.test.app.impl.CounterImpl;
import norvora.util.test.app.intf.Counter;

/**
 * The factory of {@link Counter}, found by name (BizNameParser).
 */
public final class CounterFactory {

  private CounterFactory() {
  }

  /**
   * @return A new counter facade.
   */
  public static Counter newInstance() {
    // Each call makes a new CounterImpl, which has no fields of its own.
    return new CounterImpl();
  }
}
