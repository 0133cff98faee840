package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Implemented for classes that want to collect number of transactions
 * per<code>TraceTerminal</code></br>
 *
 */
public interface TransactionTimesRegister {

  /**
   * adds the <code>TraceTerminal</code> ID to the list of <code>TraceTerminals</code>
   * and logs the transaction.
   * @param traceTerminal ID of the <code>TraceTerminal</code>.
   */
  public void registerTransactionStartTime(long traceTerminal)
      throws AppException, InformationalException;

}
