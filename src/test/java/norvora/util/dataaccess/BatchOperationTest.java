/*
 * Creates an H2 table for notes, builds a batchinsert data access for it, queues two rows onto one
 * prepared statement and runs the batch, all inside one committed test transaction. The rows start
 * without an id, and the metadata names noteID as the key field that each queued row gets filled.
 * The test then reads the second row back over the transaction's own connection.
 */
package norvora.util.dataaccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;
import norvora.util.type.DeepCloneable;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A batch insert with ids from the key server.
 */
public class BatchOperationTest {

  /** The entity's row. */
  public static class NoteDtls implements DeepCloneable {
    public long noteID;
    public String text = "";

    @Override
    public Object deepClone() {
      final NoteDtls copy = new NoteDtls();
      copy.noteID = noteID;
      copy.text = text;
      return copy;
    }
  }

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    TestDatabase.execute("CREATE TABLE DANOTE (NOTEID BIGINT PRIMARY KEY,"
      + " TEXT VARCHAR(40))");
  }

  @Test
  void batchInsertWritesEveryQueuedRow() throws Exception {
    TestTransaction.commit(c -> {
      final DataAccess batch = DataAccessFactory.newInstance(
        new DatabaseMetaData(null, NoteDtls.class, null, "batchinsert",
          "DaNote", "batchinsert", false, null, false, "noteID", null, false));
      final NoteDtls first = new NoteDtls();
      first.text = "first";
      final NoteDtls second = new NoteDtls();
      second.text = "second";
      // constructBatch prepares the statement from the first row. Each queueBatch then adds one
      // row to that same statement, so both inserts go out in a single batch.
      final PreparedStatementStatementLogger statement =
        batch.constructBatch(first, null);
      batch.queueBatch(first, statement);
      batch.queueBatch(second, statement);
      // There is one update count per queued row: two rows, each inserting one record.
      assertArrayEquals(new int[] {1, 1},
        BatchOperation.runBatch(statement.getPreparedStatement(), "DaNote"));
      // Different ids show that each queued row was given its own key.
      assertNotEquals(first.noteID, second.noteID);
      try (ResultSet rs = c.createStatement().executeQuery(
        "SELECT TEXT FROM DANOTE WHERE NOTEID = " + second.noteID)) {
        rs.next();
        assertEquals("second", rs.getString(1));
      }
    });
  }
}
