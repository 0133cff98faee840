package norvora.util.transaction;

import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Allows lookup of the default JDBC data source, depending on if running in an
 * application server.
 *
 */
public abstract class Resources {

  /*
   * Whether we are running against the DB2, Oracle  Database or H2 database
   */
  private static boolean stRunningAgainstDB2;

  /**
   * Set once during class initialisation from the configured database type; at most one of these
   * flags is true.
   */
  private static boolean stRunningAgainstOracle;

  private static boolean stRunningAgainstH2;

  private static boolean stRunningAgainstDB2OnZOS;

  /**
   * Filled only when running standalone; it stays null inside an application server.
   */
  private static String stUserName;

  private static String stUserPassword;

  // Major version of the database
  private static int stDatabaseMajorVersion = 0;

  /**
   * Returns the JDBC username
   *
   * @return the JDBC username
   */
  static String getUserName() {
    return stUserName;
  }

  /*
   * Returns the JDBC password
   */
  static String getUserPassword() {
    return stUserPassword;
  }

  /**
   * Method for getting status of DB2/Oracle running.
   *
   * @return boolean true if running on DB2 database.
   */
  public static boolean runningAgainstDB2() {

    return stRunningAgainstDB2;
  }

  /**
   * Method for getting status of DB2/H2 running.
   *
   * @return boolean true if running on H2 database.
   */
  public static boolean runningAgainstH2() {

    return stRunningAgainstH2;
  }

  /**
   * Method for getting status of DB2/Oracle running.
   *
   * @return boolean true if running on Oracle database.
   */
  public static boolean runningAgainstOracle() {

    return stRunningAgainstOracle;
  }

  /**
   * @return whether the server is running against DB2 OS/390 database
   */
  public static boolean runningAgainstDB2OnZOS() {

    return stRunningAgainstDB2OnZOS;
  }

  /**
   * Returns the Resources object for this environment. This will either be an
   * instance of ResourcesSimple or ResourcesJTA.
   *
   * @return A Resources object for this environment
   * @throws AppRuntimeException
   *           This will be thrown if there was any problem getting the result.
   */
  public static Resources getInstance() throws AppRuntimeException {
    // A stored failure is rethrown on every call. An unsupported database type recorded by
    // lookupDatabaseDetails makes this throw even when stResources was built.
    if (stException != null) {
      throw stException;
    }
    return stResources;
  }

  /**
   * Reads the database login configuration parameters.
   */
  static {
    // Must run before the block below, which reads the database flags set here.
    lookupDatabaseDetails();
  }

  /**
   * Looks up the data source that will be used. If we are running inside an
   * application server, we expect to JNDI-connect our resources to JTA managed
   * wrappers around the "real" (non XA-connected) databases, otherwise, we just
   * get the database connection object and return that(and manage it ourself).
   * <p>
   * <b>This does not perform any transaction or connection management</b>
   */
  static {
    // stResources and stException are declared below without initialisers. Static initialisers run
    // in textual order, so adding one, even "= null", would overwrite what these blocks set.
    lookupDefaultResource();
  }

  /**
   * The Resources object for this environment.
   */
  private static Resources stResources;

  /**
   * The exception which tells why Resources could not be obtained.
   */
  private static AppRuntimeException stException;

  /**
   * Constructor
   */
  protected Resources() {
  }

  /**
   * Begin a transaction. This should not be called if a transaction is already
   * in progress.
   *
   * @param tx
   *          TransactionInfo object manages client transaction resources and
   *          should be managed by client, manages iTransactionConnection and
   *          iTXAssociatedProperties
   *
   * @param transactionTimeOut
   *          Required transaction timeout (specified in seconds) or 0 if the
   *          default value is to be used.
   *
   * @throws AppRuntimeException
   *           if we are already in a transaction (when no client error checking
   *           required) we can surface it all to one place by consistently
   *           throwing this exception.
   */
  abstract void beginTx(TransactionInfo tx,
      int transactionTimeOut)
      throws AppRuntimeException;

  /**
   * Commit a transaction.
   *
   * @param tx
   *          TransactionInfo object manages client transaction resources and
   *          should be managed by client, manages iTransactionConnection and
   *          iTXAssociatedProperties
   *
   * @throws AppRuntimeException
   *           if we are not in a transaction then allow an AppRuntimeException,
   *           we convert other exceptions to an AppRuntimeException.
   */
  abstract void commitTx(TransactionInfo tx) throws AppRuntimeException;

  /**
   * Rollback a transaction.
   *
   * @param tx
   *          TransactionInfo object manages client transaction resources and
   *          should be managed by client, manages iTransactionConnection and
   *          iTXAssociatedProperties
   *
   * @throws AppRuntimeException
   *           if we are not in a transaction then allow an AppRuntimeException,
   *           we convert java.sql.Exception to an AppRuntimeException.
   */
  abstract void rollbackTx(TransactionInfo tx) throws AppRuntimeException;

  /**
   * Open a database connection. No transaction is started. Most of the code
   * needs a database connection to work. This says we will use the DB, so give
   * me a connection to it.
   *
   * @param tx
   *          TransactionInfo object manages client transaction resources and
   *          should be managed by client, manages iTransactionConnection and
   *          iTXAssociatedProperties
   *
   * @throws AppRuntimeException
   *           if we are in a transaction then allow an AppRuntimeException.
   */
  abstract void openConnection(TransactionInfo tx)
      throws AppRuntimeException;

  /**
   * Close a database connection. No transaction is started. Disassociate the txn
   * and connection.
   *
   * @param tx
   *          TransactionInfo object manages client transaction resources and
   *          should be managed by client, manages iTransactionConnection and
   *          iTXAssociatedProperties
   *
   * @throws AppRuntimeException
   *           if we are in a transaction then allow an AppRuntimeException.
   */
  abstract void closeConnection(TransactionInfo tx)
      throws AppRuntimeException;

  /**
   * Obtain an transaction aware database connection. This will be a connection
   * configured for THIS client instance (client created controller). Your code
   * will work fine with multiple client instances (in the server) even though
   * they managed as chains by the transaction manager. No transaction is
   * started. No transaction association occurs.
   *
   * @throws AppRuntimeException
   *           if we are in a transaction then allow an AppRuntimeException.
   *
   * @return a new transaction aware connection to the data source
   */
  abstract Connection getNewConnection() throws AppRuntimeException;

  /**
   * Get the product name of the database being used.
   *
   * @return the name of the product
   * @throws AppRuntimeException
   *           if there is a problem getting the result
   */
  public String getDatabaseProductName() throws AppRuntimeException {

    // Throws when no supported type was configured, matching the exception stored for getInstance.
    if (stRunningAgainstDB2) {
      return "DB2"; //$NON-NLS-1$
    } else if (stRunningAgainstOracle) {
      return "ORA"; //$NON-NLS-1$
    } else if (stRunningAgainstDB2OnZOS) {
      return "ZOS"; //$NON-NLS-1$
    } else if (stRunningAgainstH2) {
      return "H2"; //$NON-NLS-1$
    }

    throw new AppRuntimeException(
        INFRASTRUCTURE.RUN_ID_UNSUPPORTED_DATABASE);
  }

  /**
   * Looks up and caches the database login details from the environment when
   * running standalone, and caches which database type is in use.
   */
  private static void lookupDatabaseDetails() {
    // Standalone only. A null username or password is cached as "", so the getters return null
    // only inside an application server.
    if (!Configuration.runningInAppServer()) {
      String loginLookup = Configuration.getDBUsername();

      if (loginLookup != null) {
        stUserName = loginLookup;
      } else {
        stUserName = ""; //$NON-NLS-1$
      }

      stUserPassword = Configuration.getDBPassword();

      if (stUserPassword == null) {
        stUserPassword = ""; //$NON-NLS-1$
      }
    }

    String databaseTypeLookup = null;

    databaseTypeLookup = Configuration.getDBType();

    // A missing type clears every flag, and the check below then records an unsupported-database
    // exception.
    if (databaseTypeLookup == null) {
      stRunningAgainstOracle = false;
      stRunningAgainstDB2 = false;
      stRunningAgainstDB2OnZOS = false;
      stRunningAgainstH2 = false;
    } else {
      stRunningAgainstDB2 = databaseTypeLookup.equalsIgnoreCase("DB2"); //$NON-NLS-1$

      stRunningAgainstOracle =
        databaseTypeLookup.equalsIgnoreCase("ORA"); //$NON-NLS-1$

      stRunningAgainstDB2OnZOS =
        databaseTypeLookup.equalsIgnoreCase("ZOS"); //$NON-NLS-1$

      stRunningAgainstH2 =
        databaseTypeLookup.equalsIgnoreCase("H2"); //$NON-NLS-1$

    }

    if (!(stRunningAgainstDB2 || stRunningAgainstOracle
        || stRunningAgainstDB2OnZOS || stRunningAgainstH2)) {
      stException = new AppRuntimeException(
          INFRASTRUCTURE.RUN_ID_UNSUPPORTED_DATABASE);
    }
  }

  private static void lookupDefaultResource() {
    final boolean useJTATransactions =
      Configuration.runningInAppServer();

    // Failures are stored rather than thrown, so class loading succeeds and getInstance reports
    // the cause.
    try {
      DataSource dataSource = null;
      dataSource = DatabaseConnection.getDataSource();

      final String datasourceName = dataSource.getClass().getName();

      // The application server path wraps the datasource for JTA; standalone code manages its
      // connections through ResourcesSimple.
      if (useJTATransactions) {
        // A data source that is XA-ENABLED - i.e. it starts transactions
        LocalisableString localisedConnMessage = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_CONNECTING_TO_XA_DATA_SOURCE);
        localisedConnMessage.arg(datasourceName);

        Trace.kTopLevelLogger.debug(localisedConnMessage.getMessage());
        stResources = new ResourcesJTA(dataSource);
      } else {
        // a non-XA aware DB connection
        LocalisableString localisedConnMessage = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_CONNECTING_TO_ORACLE_DATA_SOURCE);

        if (stRunningAgainstDB2 || stRunningAgainstDB2OnZOS) {
          localisedConnMessage = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_CONNECTING_TO_DB2_DATA_SOURCE);
        }

        if (stRunningAgainstH2) {
          localisedConnMessage = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_CONNECTING_TO_H2_DATA_SOURCE);
        }

        localisedConnMessage.arg(datasourceName);

        Trace.kTopLevelLogger.debug(localisedConnMessage.getMessage());
        stResources = new ResourcesSimple(dataSource);
      }
    } catch (final NamingException e) {
      // A failure here replaces any unsupported-database exception recorded earlier.
      stException = new AppRuntimeException(e);
    } catch (final SQLException e) {
      stException = new AppRuntimeException(e);
    } catch (final AppRuntimeException e) {
      // Pass the exception along
      stException = e;
    }
  }

  /**
   * Gets the major version of the database.
   *
   * @return the major version of the database
   * @throws AppRuntimeException
   *           if there is a problem getting the result
   */
  public static int getDatabaseVersion() throws AppRuntimeException {
    // Zero means not yet read. The check is unsynchronised, so concurrent first callers may each
    // open a connection, but all store the same value.
    if (stDatabaseMajorVersion == 0) {
      try {
        final Connection connection =
          DatabaseConnection.getDatabaseConnection();
        stDatabaseMajorVersion =
          connection.getMetaData().getDatabaseMajorVersion();
        connection.close();
      } catch (final SQLException e) {
        throw new AppRuntimeException(
            INFRASTRUCTURE.RUN_ID_RUNTIME,e);
      }
    }
    return stDatabaseMajorVersion;
  }
}
