package norvora.util.test.app.ws;

import org.w3c.dom.Document;

/**
 * The web service shape of the {@link norvora.util.test.app.intf.Counter}
 * facade, named as the service class in a WSDD: Axis reads its operations
 * from it and the Norvora providers route each call to the business method
 * of the same name in the sibling package intf, so no body here is run.
 */
public class Counter {

  /**
   * RPC style operation; routed to Counter.add.
   *
   * @param name The counter.
   * @param amount The amount to add.
   * @return Never returns.
   */
  public long add(final String name, final long amount) {
    throw routed();
  }

  /**
   * Message style operation; routed to Counter.addDocument.
   *
   * @param request The request.
   * @return Never returns.
   */
  public Document addDocument(final Document request) {
    throw routed();
  }

  /**
   * Workflow operation that starts a process.
   *
   * @param request The request.
   * @return Never returns.
   */
  public Document startProcess(final Document request) {
    // The intf Counter declares no method of this name.
    throw routed();
  }

  /**
   * Workflow callback operation: the process has completed.
   *
   * @param request The request.
   * @return Never returns.
   */
  public Document processCompleted(final Document request) {
    throw routed();
  }

  /**
   * One message serves all four operations; it is seen only if a body here is called directly.
   */
  private static IllegalStateException routed() {
    return new IllegalStateException(
      "a Norvora provider routes this operation to the business method");
  }
}
