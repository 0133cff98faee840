package norvora.util.transaction;

import norvora.util.dataaccess.DatabaseFlavour;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * This variant of {@link Resources} is to be used in a J2EE environment where
 * JTA is being used to control database transaction boundaries.
 */
public class ResourcesJTA extends Resources {

  /**
   * The <code>DataSource</code> implementation which supports
   * JTA transactions.
   */
  private final DataSource dataSource;

  /**
   * Constructor.
   */
  ResourcesJTA(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Method to create (and return) a new connection.
   *
   * @return The newly created connection.
   *
   * @throws AppRuntimeException
   *           Generic exception element.
   */
  @Override
  Connection getNewConnection() throws AppRuntimeException {

    // Auto-commit is left as the DataSource supplies it, because commit and rollback go through
    // the container's UserTransaction and not through the connection.
    final Connection conn = getNewConnectionUtil(dataSource);

    try {

      // Use REPEATABLE READ isolation for the IBM DB2 family of databases.
      if (runningAgainstDB2() || runningAgainstDB2OnZOS()) {

        // Only DB2 connections get an explicit isolation level. Every other database keeps the
        // DataSource default.
        conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

      }

    } catch (final SQLException e) {

      throw new AppRuntimeException(e);

    }

    return conn;

  }

  /**
   * Method that invokes the underlying transaction manager to begin a logical
   * unit of work.
   *
   * @param transactionInfo
   *          Transaction information
   * @param transactionTimeOut
   *          Required transaction timeout (specified in seconds) or 0 if the
   *          default value is to be used.
   *
   * @throws AppRuntimeException
   *           Generic unrecoverable exception.
   */
  @Override
  void beginTx(final TransactionInfo transactionInfo, final int transactionTimeOut)
    throws AppRuntimeException {

    // The UserTransaction is looked up from the EJB context on each call, and transactionInfo is
    // not used for it.
    final UserTransaction userTransaction = TransactionInfo.getEJBContext().getUserTransaction();

    try {

      // A timeout of 0 keeps the transaction manager's default. Under JTA a timeout only affects
      // transactions begun after it is set, so it must come before begin().
      if (transactionTimeOut != 0) {

        userTransaction.setTransactionTimeout(transactionTimeOut);

      }

      userTransaction.begin();

    } catch (final NotSupportedException e) {

      // JTA raises NotSupportedException when a transaction is already active on the thread, so it
      // is reported as a nested-transaction error without the cause.
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_ERR_BEGIN_NESTED_TRANS);

    } catch (final SystemException e) {

      throw new AppRuntimeException(e);

    }

  }

  /**
   * Method to open the connection.
   *
   * @param transactionInfo
   *          Transaction Information
   *
   * @throws AppRuntimeException
   *           Generic unrecoverable exception.
   */
  @Override
  void openConnection(final TransactionInfo transactionInfo) throws AppRuntimeException {

    final Connection connection = getNewConnection();
    transactionInfo.setInfoConnection(connection);

  }

  /**
   * Method to commit the transaction.
   *
   * @param transactionInfo
   *          Transaction Information
   *
   * @throws AppRuntimeException
   *           Generic unrecoverable exception.
   */
  @Override
  void commitTx(final TransactionInfo transactionInfo) throws AppRuntimeException {

    try {

      // The commit goes through UserTransaction, and every exception type it can raise, including
      // rollback and heuristic outcomes, is wrapped the same way.
      final UserTransaction userTransaction = TransactionInfo.getEJBContext().getUserTransaction();
      userTransaction.commit();

    } catch (final Exception e) {

      throw new AppRuntimeException(e);

    }

  }

  /**
   * Closes a connection and will make sure that the current connection in the
   * {@link TransactionInfo} object will not lead to more connection closures.
   *
   * @param transactionInfo
   *          The transaction information object that contains the connection
   *          that must be closed.
   */
  @Override
  void closeConnection(final TransactionInfo transactionInfo) {

    Connection connection = null;

    try {

      connection = transactionInfo.getInfoConnection();

      if (connection != null) {

        // A close failure is only logged and never thrown, so callers carry on after it.
        connection.close();

      }

    } catch (final SQLException e) {

      final LocalisableString cannotCloseTxInCommit = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_CANNOT_CLOSE_CONNECTION_IN_COMMIT_TX);

      cannotCloseTxInCommit.arg(e.getLocalizedMessage());
      Trace.kTopLevelLogger.error(cannotCloseTxInCommit.getMessage());

    } finally {

      // This runs in finally, so the connection reference is dropped even when close fails, and a
      // repeated call closes nothing.
      transactionInfo.setInfoConnection(null);

    }

  }

  /**
   * Method to rollback a transaction.
   *
   * @param transactionInfo
   *          Transaction Information
   *
   * @throws AppRuntimeException
   *           Generic unrecoverable exception detected.
   */
  @Override
  void rollbackTx(final TransactionInfo transactionInfo) throws AppRuntimeException {

    try {

      final UserTransaction userTransaction = TransactionInfo.getEJBContext().getUserTransaction();
      // Rollback also goes through UserTransaction, with all exceptions wrapped.
      userTransaction.rollback();

    } catch (final Exception e) {

      throw new AppRuntimeException(e);

    }

  }

  /**
   * Method to return a new connection from the given DataSource.
   *
   * @param inDataSource
   *          The DataSource stored by the thread for the relevant application
   *          context.
   *
   * @return The {@link Connection} obtained from the current
   *          {@link DataSource}
   *
   * @throws AppRuntimeException
   *           Exception thrown if a connection could not be obtained.
   */
  private Connection getNewConnectionUtil(final DataSource inDataSource)
    throws AppRuntimeException {

    Connection conn;

    try {

      conn = inDataSource.getConnection();

    } catch (final SQLException e) {

      // The current DatabaseFlavour classifies the SQLState and error code. A connect failure gets
      // its own message id, and every other failure is wrapped as it is.
      if (DatabaseFlavour.getCurrentFlavour()
        .diagnoseException(e.getSQLState(), e.getErrorCode())
        .equals(DatabaseFlavour.ExceptionType.kCannotConnect)) {

        throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_CANNOT_CONNECT_TO_DATABASE, e);

      }

      throw new AppRuntimeException(e);

    }

    return conn;

  }

}
