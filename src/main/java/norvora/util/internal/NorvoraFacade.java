package norvora.util.internal;

import norvora.util.transaction.TransactionInfo;

/**
 * Base class for facades, run as online transactions.
 */
public class NorvoraFacade extends NorvoraSessionBean {

  /**
   * {@inheritDoc}
   */
  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    // Facade calls run as online transactions, while BatchMethod invocations run as batch
    // transactions.
    return TransactionInfo.TransactionType.kOnline;
  }

}
