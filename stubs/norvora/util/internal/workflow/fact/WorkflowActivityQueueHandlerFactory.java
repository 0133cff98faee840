// STAND-IN: this file stands in for the workflow engine of a larger product
// (the factory of its activity queue handler, per BizNameParser). Not part of
// the main jar.
package norvora.util.internal.workflow.fact;

import norvora.util.internal.workflow.impl.WorkflowActivityQueueHandlerImpl;
import norvora.util.internal.workflow.intf.WorkflowActivityQueueHandler;

/**
 * Factory of the stand-in workflow activity queue handler.
 */
public final class WorkflowActivityQueueHandlerFactory {

  private WorkflowActivityQueueHandlerFactory() {
  }

  /**
   * Returns the stand-in workflow activity queue handler.
   *
   * @return A new handler.
   */
  public static WorkflowActivityQueueHandler newInstance() {
    return new WorkflowActivityQueueHandlerImpl();
  }
}
