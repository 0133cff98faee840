package norvora.util.dataaccess;

import norvora.util.exception.AppRuntimeException;

/**
 * Empty default implementation of the TransactionCallback interface
 *
 */
public class DefaultTransactionCallback
  implements
    TransactionCallback {

  /**
   * {@inheritDoc}
   */
  @Override
  public void preCommit() throws AppRuntimeException {
    // empty implementation
  }
}
