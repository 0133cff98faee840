// STAND-IN: this file stands in for the deferred-processing engine of a larger
// product (the factory of its queue handler, per BizNameParser). Not part of
// the main jar.
package norvora.util.internal.deferredprocessing.fact;

import norvora.util.internal.deferredprocessing.impl.DPQueueHandlerImpl;
import norvora.util.internal.deferredprocessing.intf.DPQueueHandler;

/**
 * Factory of the stand-in deferred processing queue handler.
 */
public final class DPQueueHandlerFactory {

  private DPQueueHandlerFactory() {
  }

  /**
   * Returns the stand-in deferred processing queue handler.
   *
   * @return A new handler.
   */
  public static DPQueueHandler newInstance() {
    return new DPQueueHandlerImpl();
  }
}
