package norvora.util.dataaccess;

import norvora.util.exception.AppRuntimeException;

/**
 * This interface defines a mechanism where custom code can be accessed from the
 * <code>Transaction</code> class. This lifecycle event is called whenever
 * commitChanges is called prior to the rollback or commit of the current
 * transaction.
 *
 * The class which implements this interface must have the following
 * characteristics:
 *
 * <ul>
 * <li>The class must be loadable by name</li>
 * <li>The class must have a public no arg constructor</li>
 * <li>The class name must be configured under the key:
 * <code>norvora.custom.dataaccess.transactioncallback</code></li>
 * </ul>
 *
 */
public interface TransactionCallback {

  /**
   * This method is called in <code>Transaction.commitChanges</code> method prior
   * to a rollback, commit or reset of a local transaction. The method will be
   * called once and once only in any method that calls
   * <code>Transaction.commitChanges</code> .
   *
   * @throws AppRuntimeException
   *           If an error occurs.
   *
   */
  public void preCommit() throws AppRuntimeException;
}
