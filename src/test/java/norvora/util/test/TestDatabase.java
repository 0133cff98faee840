package norvora.util.test;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;

/**
 * Gives the tests of one JVM one embedded H2 database, created afresh from
 * the shipped schema script, with the settings of Bootstrap.properties.
 * Call {@link #init()} before any other Norvora class is used.
 */
public final class TestDatabase {

  /** The directory of the test database. */
  private static final File kDirectory = new File("target/h2db").getAbsoluteFile();

  /**
   * Read and written only inside the synchronized init.
   */
  private static boolean stCreated;

  private TestDatabase() {
  }

  /**
   * Points the configuration at the embedded test database and creates it
   * the first time.
   */
  public static synchronized void init() {
    if (stCreated) {
      return;
    }
    // These are set before the first connection and before Norvora reads its configuration.
    System.setProperty("norvora.db.h2.mode", "embedded");
    System.setProperty("norvora.db.h2.directory", kDirectory.getPath());
    System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
    // Deleting the old files means each JVM starts from the schema script alone, with no rows left
    // by a previous run.
    DeleteDbFiles.execute(kDirectory.getPath(), "norvora", true);
    // This connects without the schema setting, since before the script runs that schema need not
    // exist.
    try (Connection connection = connect(false);
      Reader script = new InputStreamReader(TestDatabase.class
        .getResourceAsStream("/norvora-schema.sql"), StandardCharsets.UTF_8)) {
      RunScript.execute(connection, script);
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
    // The flag is set only after the script succeeds, so a failed run is tried again on the next
    // call.
    stCreated = true;
  }

  /**
   * Runs SQL statements against the test database, outside any Norvora
   * transaction.
   *
   * @param sql The statements.
   * @throws SQLException If a statement fails.
   */
  public static void execute(final String... sql) throws SQLException {
    // execute calls init, so the database exists even when a test has not called init first.
    init();
    try (Connection connection = connect(true);
      Statement statement = connection.createStatement()) {
      for (final String each : sql) {
        statement.execute(each);
      }
    }
  }

  private static Connection connect(final boolean inSchema)
    throws SQLException {
    return DriverManager.getConnection("jdbc:h2:file:" + kDirectory.getPath()
      + "/norvora" + (inSchema ? ";schema=norvora" : ""), "norvora", "norvora");
  }
}
