package norvora.util.transaction;

import norvora.util.resources.Configuration;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/**
 * Creates an Oracle DataSource (thin driver) for running standalone.
 *
 */
public final class OracleDataSource {

  private OracleDataSource() {
    // Prevent instantiation
  }

  /**
   * Creates and initializes the Oracle data source for the service
   * norvora.db.name on norvora.db.servername:norvora.db.serverport, with the
   * implicit statement cache of norvora.db.oracle.cachesize statements when
   * that is set.
   *
   * @return newly instantiated DataSource
   * @throws SQLException If the data source cannot be created.
   */
  public static DataSource createDataSource() throws SQLException {
    final String databaseName = Configuration
        .getStaticProperty("norvora.db.name");
    final String serverName = Configuration
        .getStaticProperty("norvora.db.servername");
    final String serverPort = Configuration
        .getStaticProperty("norvora.db.serverport");

    final oracle.jdbc.pool.OracleDataSource dataSource =
      new oracle.jdbc.pool.OracleDataSource();
    dataSource.setURL("jdbc:oracle:thin:@//" + serverName + ":" + serverPort
        + "/" + databaseName);

    final int cacheSize = Configuration.getOracleStatementCacheSize();
    if (cacheSize > 0) {
      final Properties properties = new Properties();
      properties.setProperty(
          OracleConnection.CONNECTION_PROPERTY_IMPLICIT_STATEMENT_CACHE_SIZE,
          String.valueOf(cacheSize));
      dataSource.setConnectionProperties(properties);
      dataSource.setImplicitCachingEnabled(true);
    }
    return dataSource;
  }

  /**
   * Sets the configured database user and password in an Oracle data source.
   *
   * @param ds the Oracle data source
   */
  public static void setCredentialsInDataSource(final DataSource ds) {
    final oracle.jdbc.pool.OracleDataSource dataSource =
      (oracle.jdbc.pool.OracleDataSource) ds;
    dataSource.setUser(Configuration.getDBUsername());
    dataSource.setPassword(Configuration.getDBPassword());
  }
}
