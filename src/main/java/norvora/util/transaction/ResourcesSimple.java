package norvora.util.transaction;

import norvora.util.dataaccess.DatabaseFlavour;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * This variant of {@link Resources} is to be used in a non-J2EE environment
 * where each transaction manages its own database connections directly and not
 * in conjunction with a resource manager interacting with the App Server.
 */
public class ResourcesSimple extends Resources {

  /**
   * The <code>DataSource</code> used to obtain connections.
   */
  private DataSource dataSource;

  /**
   * Default constructor.
   */
  ResourcesSimple() {

  }

  /**
   * Constructor that requires a {@link DataSource}.
   */
  ResourcesSimple(final DataSource dataSource) {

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

    // If dataSource was never set, through the constructor or setDataSource, no connection can be
    // obtained.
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
   * Closes a connection and if it is found in a {@link TransactionInfo} object,
   * and will make sure that the current connection in the
   * {@link TransactionInfo} object will not lead to more connection closures.
   *
   * @param transactionInfo
   *          The transaction information object that contains the connection
   *          that must be closed.
   */
  @Override
  void closeConnection(final TransactionInfo transactionInfo) {

    final Connection connection = transactionInfo.getInfoConnection();

    try {

      if (connection != null) {

        // A null connection means none was opened, so there is nothing to close.
        connection.close();

      }

    } catch (final SQLException e) {

      // A close failure is only logged and never thrown.
      final LocalisableString localisedMessage = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_CANNOT_CLOSE_CONNECTION_AFTER_COMMIT);

      localisedMessage.arg(e.getLocalizedMessage());

      Trace.kTopLevelLogger.error(localisedMessage.getMessage());

    }

    // This is reached whether or not close threw SQLException, so a later call finds null and
    // closes nothing.
    transactionInfo.setInfoConnection(null);

  }

  /**
   * Begins a logical unit of work. Nothing is done here.
   *
   * @param transactionInfo
   *          Transaction information
   * @param transactionTimeOut
   *          Required transaction timeout (specified in seconds); not used.
   */
  @Override
  void beginTx(final TransactionInfo transactionInfo, final int transactionTimeOut) {

    // No transaction is begun here - the connection itself is committed or
    // rolled back directly.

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

    final Connection connection = transactionInfo.getInfoConnection();

    try {

      if (connection != null) {

        // Auto-commit is off on every connection from getNewConnectionUtil, so this commit ends
        // the unit of work. When no connection was opened it does nothing.
        connection.commit();

      }

    } catch (final SQLException e) {

      throw new AppRuntimeException(e);

    }

  }

  /**
   * Method to rollback a transaction.
   *
   * @param transactionInfo
   *          Transaction Information
   *
   * @throws AppRuntimeException
   *           Generic unrecoverable exception.
   */
  @Override
  void rollbackTx(final TransactionInfo transactionInfo) throws AppRuntimeException {

    final Connection connection = transactionInfo.getInfoConnection();

    try {

      if (connection != null) {

        // Rollback acts on the connection directly. When no connection was opened it does nothing.
        connection.rollback();

      }

    } catch (final SQLException e) {

      throw new AppRuntimeException(e);

    }

  }

  /**
   * The {@link DataSource} is saved in this class.
   *
   * @param dataSource
   *          The {@link DataSource} to save.
   */
  void setDataSource(final DataSource dataSource) {

    // Used with the default constructor. It must be called before any connection is requested.
    this.dataSource = dataSource;

  }

  /**
   * Method to return a new connection from the given DataSource.
   *
   * @param inDataSource
   *          The DataSource to use to obtain a new {@link Connection}.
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

      conn = null;

      // Ensure that we have credentials for connection to the database
      if (StringUtil.isNullOrEmpty(getUserName()) && StringUtil.isNullOrEmpty(getUserPassword())) {

        // This is thrown only when both user name and password are null or empty. It is not a
        // SQLException, so it passes the catch below unchanged and carries no cause.
        throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_CANNOT_CONNECT_TO_DATABASE);

      }

      // The connection is opened with these explicit credentials, not with any the DataSource may
      // hold.
      conn = inDataSource.getConnection(getUserName(), getUserPassword());

      // A SQLException from setAutoCommit is diagnosed like a connect failure.
      conn.setAutoCommit(false); // Transactions are ended by explicit commit and rollback.

    } catch (final SQLException e) {

      if (DatabaseFlavour.getCurrentFlavour()
        .diagnoseException(e.getSQLState(), e.getErrorCode())
        .equals(DatabaseFlavour.ExceptionType.kCannotConnect)) {

        throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_CANNOT_CONNECT_TO_DATABASE, e);

      }

      // A failure that is not a connect failure is reported under its own message id, with the
      // cause kept.
      throw new AppRuntimeException(INFRASTRUCTURE.RUN_ID_OTHER_DATABASE, e);

    }

    return conn;
  }

}
