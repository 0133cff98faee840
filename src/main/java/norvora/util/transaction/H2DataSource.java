package norvora.util.transaction;

import javax.sql.DataSource;

/**
 * Creates a H2DataSource.
 *
 */
public final class H2DataSource {

  private H2DataSource() {
    // Prevent instantiation
  }

  /**
   * Creates and initializes the H2PooledDataSource instance
   *
   * @return newly instantiated DataSource
   */
  public static DataSource createDataSource() {
    // Each call builds a new, separate pool that reads configuration at construction.
    return new H2PooledDataSource();
  }
}
