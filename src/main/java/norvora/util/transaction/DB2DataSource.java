/*
 * Builds a DB2 data source for the type 4 driver from static configuration: database name, server,
 * port, and optional SSL and pureScale settings. Each switch is on only when its property equals
 * "yes" or "true", ignoring case. A new instance is returned on every call, and nothing is cached
 * here.
 */
package norvora.util.transaction;

import com.ibm.db2.jcc.DB2SimpleDataSource;

import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;

import javax.sql.DataSource;

/**
 * Creates a DB2DataSource.
 *
 */
public final class DB2DataSource {

  private DB2DataSource() {
    // Prevent instantiation
  }

  /**
   * Creates and initializes the DB2SimpleDataSource
   *
   * @return newly instantiated DataSource
   */
  public static DataSource createDataSource() {
    // All the common properties
    String databaseName = Configuration
        .getStaticProperty("norvora.db.name");
    String serverName = Configuration
        .getStaticProperty("norvora.db.servername");
    String serverPort = Configuration
        .getStaticProperty("norvora.db.serverport");

    boolean bPurescale = false;
    String sPurescale = Configuration
        .getStaticProperty("norvora.db2.purescale");
    // For example, "Yes" or "TRUE" turn pureScale on, while "1", "on" or a missing property leave
    // it off.
    if (null != sPurescale
        && ("yes".equalsIgnoreCase(sPurescale)
            || "true".equalsIgnoreCase(sPurescale))) {
      bPurescale = true;
    }

    boolean bUseSSL = false;
    String sUseSSL = Configuration
        .getStaticProperty("norvora.db2.ssl");
    if (null != sUseSSL && ("yes".equalsIgnoreCase(sUseSSL)
        || "true".equalsIgnoreCase(sUseSSL))) {
      bUseSSL = true;
    }

    DB2SimpleDataSource dataSource = new DB2SimpleDataSource();

    dataSource.setDatabaseName(databaseName);
    dataSource.setServerName(serverName);
    // Integer.parseInt throws NumberFormatException if the port property is missing or not
    // numeric, so a bad port fails here rather than when connecting.
    dataSource.setPortNumber(Integer.parseInt(serverPort));
    dataSource.setDriverType(4);

    // add SSL connection capability
    if (bUseSSL) {
      dataSource.setSslConnection(bUseSSL);

      final String sslTrustStoreLocation = Configuration
          .getStaticProperty("norvora.db2.ssl.truststore.location");

      // The truststore location and password are set only when non-empty; otherwise the driver
      // keeps its own defaults.
      if (!StringUtil.isNullOrEmpty(sslTrustStoreLocation)) {
        dataSource.setSslTrustStoreLocation(sslTrustStoreLocation);
      }

      final String sslTrustStorePassword = Configuration
          .getStaticProperty(
              "norvora.db2.ssl.truststore.password");

      if (!StringUtil.isNullOrEmpty(sslTrustStorePassword)) {
        dataSource.setSslTrustStorePassword(sslTrustStorePassword);
      }
    }

    // Stream LOB column data rather than fully materializing it.
    dataSource.setFullyMaterializeLobData(false);

    // Sysplex workload balancing follows the pureScale switch, so it stays off unless that
    // property is enabled.
    dataSource.setEnableSysplexWLB(bPurescale);

    return dataSource;
  }

}
