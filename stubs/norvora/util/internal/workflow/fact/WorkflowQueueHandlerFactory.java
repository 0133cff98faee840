// STAND-IN: this file stands in for the workflow engine of a larger product
// (the factory of its queue handler, per BizNameParser). Not part of the main
// jar.
package norvora.util.internal.workflow.fact;

import norvora.util.internal.workflow.impl.WorkflowQueueHandlerImpl;
import norvora.util.internal.workflow.intf.WorkflowQueueHandler;

/**
 * Factory of the stand-in workflow queue handler.
 */
public final class WorkflowQueueHandlerFactory {

  private WorkflowQueueHandlerFactory() {
  }

  /**
   * Returns the stand-in workflow queue handler.
   *
   * @return A new handler.
   */
  public static WorkflowQueueHandler newInstance() {
    return new WorkflowQueueHandlerImpl();
  }
}
