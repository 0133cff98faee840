package norvora.util.transaction;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class provides Database connections from a datasource
 * and also the datasource to which it is connected to.
 */
public final class DatabaseConnection {

  private DatabaseConnection() {
    // Prevent instantiation
  }

  /**
   * Missing property error message part one
   */
  private final static String kErrorMessagePartOne =
    "Missing property "; //$NON-NLS-1$

  /**
   * Error Message part two
   */
  private final static String kErrorMessagePartTwo =
    ". Contact your administrator."; //$NON-NLS-1$

  /**
   * JNDI name of our "DataSource"
   */
  static final private String kJNDIName = "jdbc/curamdb"; //$NON-NLS-1$

  /**
   * The datasource from JNDI.
   */
  private static DataSource stDataSource;

  /**
   * Gets a database connection from the datasource.
   *
   * @throws SQLException
   *         If there is a Database Exception.
   * @return Returns connection to the database.
   */
  public static Connection getDatabaseConnection() throws SQLException {
    Connection connection = null;
    // Lazy set-up. Failures become ExceptionInInitializerError, an Error, so callers catching
    // SQLException will not see them.
    if (stDataSource == null) {
      try {
        getDataSource();
      } catch (NamingException e) {
        throw new ExceptionInInitializerError(e);
      } catch (SQLException e) {
        throw new ExceptionInInitializerError(e);
      }
    }
    // In an application server the container-managed datasource supplies credentials; standalone
    // passes the configured ones explicitly.
    if (Configuration.runningInAppServer()) {
      connection = stDataSource.getConnection();
    } else {
      // Find the username
      final String userName = Configuration.getDBUsername();
      // Only null is rejected here, with a message naming the missing property; an empty string is
      // passed through.
      if (userName == null) {
        throw new RuntimeException(kErrorMessagePartOne
            + "norvora.db.username" + kErrorMessagePartTwo); //$NON-NLS-1$
      }
      // Find the password
      final String password = Configuration.getDBPassword();
      if (password == null) {
        throw new RuntimeException(kErrorMessagePartOne
            + "norvora.db.password" + kErrorMessagePartTwo); //$NON-NLS-1$
      }
      connection = stDataSource.getConnection(userName, password);

      String dbType = Configuration.getDBType();

      // Only standalone DB2 and z/OS connections get REPEATABLE_READ; getDBType must not return
      // null at this point.
      if (dbType.equalsIgnoreCase("DB2")
          || dbType.equalsIgnoreCase("ZOS")) { //$NON-NLS-1$

        // Set connection isolation level to be TRANSACTION_REPEATABLE_READ
        connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      }
    }
    return connection;
  }

  /**
   * Gets the datasource from JNDI when running in an application server;
   * when running standalone, reads it from the bindings folder or creates it
   * for the configured database type.
   *
   * @return the newly retrieved/created DataSource
   * @throws NamingException
   *           Problem occurred during naming lookup
   * @throws SQLException
   *           Problem creating Oracle datasource
   */
  static synchronized DataSource getDataSource()
      throws NamingException, SQLException {
    Context context;
    // Checked inside the synchronized method, so concurrent first callers create or look up the
    // datasource only once.
    if (stDataSource != null) {
      return stDataSource;
    }
    // When running in an application server, we use JNDI to
    // obtain our datasource:
    if (Configuration.runningInAppServer()) {
      context = new InitialContext();
      stDataSource = (DataSource) context.lookup(kJNDIName);
    } else {
      // Null when neither reading nor writing bindings is enabled.
      context = getStandaloneContext();
      // Reading wins: with both flags set, the datasource comes from the bindings folder and is
      // not rebound.
      if (isReadingBindings()) {
        stDataSource = (DataSource) context
            .lookup(StringUtil.getContextName(kJNDIName));
      } else {
        // These checks are independent; DB2 and ZOS share the DB2 factory.
        if (Configuration.getDBType().equalsIgnoreCase("ORA")) { //$NON-NLS-1$
          stDataSource = OracleDataSource.createDataSource();
        }
        if (Configuration.getDBType().equalsIgnoreCase("H2")) { //$NON-NLS-1$
          stDataSource = H2DataSource.createDataSource();
        }
        if (Configuration.getDBType().equalsIgnoreCase("DB2") //$NON-NLS-1$
            || Configuration.getDBType().equalsIgnoreCase("ZOS")) { //$NON-NLS-1$
          stDataSource = DB2DataSource.createDataSource();
        }
      }
      // Only a freshly created datasource is bound, so a later run with reading enabled can look
      // it up from the same folder.
      if (isWritingBindings() && !isReadingBindings()) {
        context.rebind(StringUtil.getContextName(kJNDIName), stDataSource);
      }
      // add the credentials to the retrieved datasource:
      addCredentialsToDataSource(stDataSource);
    }
    // close the context object by releasing any resources it may
    // hold which may also remove any data stored in this context.
    if (context != null) {
      // Runs in both modes; standalone without bindings leaves the context null.
      context.close();
    }
    return stDataSource;
  }

  /**
   * Standalone only. Is true if the environment property
   * norvora.db.disable.bindings.generation is set to true, otherwise false.
   *
   * @return true if we are to be reading bindings from a bindings folder
   */
  private static boolean isReadingBindings() {
    return "true" //$NON-NLS-1$
        .equalsIgnoreCase(Configuration.getStaticProperty(
            "norvora.db.disable.bindings.generation")); //$NON-NLS-1$
  }

  /**
   * When running standalone, is true if the environment property
   * norvora.db.enable.bindings.generation is set to true, otherwise false
   *
   * @return true if we are to generate bindings to a bindings folder
   */
  private static boolean isWritingBindings() {
    return "true" //$NON-NLS-1$
        .equalsIgnoreCase(Configuration.getStaticProperty(
            "norvora.db.enable.bindings.generation")); //$NON-NLS-1$
  }

  /**
   * Get a Context for standalone mode. If reading or writing bindings is
   * enabled, return a Context, otherwise null
   *
   * @return a Context if we are using bindings otherwise null
   * @throws NamingException
   *           any appropriate exception from JNDI
   */
  static private Context getStandaloneContext() throws NamingException {
    final Context context;
    if (isReadingBindings() || isWritingBindings()) {
      // Set up properties for InitialContext to use
      // RefFSContextFactory
      final Properties properties = new Properties();
      // RefFSContextFactory keeps bindings as files under the provider URL.
      properties.put(Context.INITIAL_CONTEXT_FACTORY,
          "com.sun.jndi.fscontext.RefFSContextFactory"); //$NON-NLS-1$
      String providerUrlValue =
        Configuration.getBindingsLocation();
      if (providerUrlValue == null) {
        throw new RuntimeException(kErrorMessagePartOne
            + "norvora.environment.bindings.location" //$NON-NLS-1$
            + kErrorMessagePartTwo);
      }
      // Backslashes become forward slashes so a Windows path forms a file URL, e.g. C:\bind
      // becomes file:C:/bind.
      providerUrlValue =
        providerUrlValue.replace('\\', '/');
      properties.put(Context.PROVIDER_URL, "file:" + providerUrlValue); //$NON-NLS-1$
      context = new InitialContext(properties);
    } else {
      // not using any bindings
      context = null;
    }

    return context;
  }

  /**
   * Adds the credentials from the env properties to the specified datasource.
   * Used only when running standalone, and only for Oracle datasources.
   *
   * @param ds
   *          the datasource to which to add the credentials
   */
  private static void addCredentialsToDataSource(final DataSource ds) {
    // DB2 and H2 are skipped: H2 takes its credentials in its constructor, and standalone DB2 gets
    // them through getConnection(user, password).
    if (Configuration.getDBType().equalsIgnoreCase("ORA")) { //$NON-NLS-1$
      OracleDataSource.setCredentialsInDataSource(ds);
    }
  }
}
