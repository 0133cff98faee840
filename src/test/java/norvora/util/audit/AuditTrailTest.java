/*
 * Tests the default audit writer against the test database. Each test runs its work inside a real
 * online transaction named after a business method, then reads AUDITTRAIL back in a second
 * transaction through query. The first test checks the operation types and the XML of the key,
 * before and after values of an insert followed by a modify. The second checks the user and
 * transaction type of an audited method call. inTransaction begins the transaction, runs the work,
 * and then commits, or rolls back and rethrows; the connection is closed in either case.
 */
package norvora.util.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.dataaccess.DataAccess;
import norvora.util.dataaccess.DataAccessFactory;
import norvora.util.dataaccess.DatabaseMetaData;
import norvora.util.internal.BizTransaction;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.TransactionInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The default audit writer: audited entity operations and audited method
 * calls become rows of AUDITTRAIL.
 */
class AuditTrailTest {

  /** The audited entity's row. */
  public static class ThingDtls {
    public long thingID;
    public String name = "";
    public int versionNo;
  }

  /** The audited entity's key. */
  public static class ThingKey {
    public long thingID;
  }

  /** Work done in a transaction. */
  interface Work {
    void run(Connection connection) throws Exception;
  }

  /**
   * The table is created once for the whole class, so audit rows from earlier tests stay, and each
   * assertion filters by TABLENAME or PROGRAMNAME.
   */
  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    TestDatabase.execute("CREATE TABLE AUDITEDTHING (THINGID BIGINT PRIMARY KEY,"
      + " NAME VARCHAR(40), VERSIONNO INT)");
  }

  @Test
  void insertAndModifyWriteTheBeforeAndAfterValues() throws Exception {
    inTransaction("test.intf.Things.rename", c -> {
      final ThingDtls dtls = new ThingDtls();
      dtls.thingID = 1;
      dtls.name = "old";
      // The insert takes no key class and uses the details object as the row; name is changed
      // before the modify so that its before and after data differ.
      entity("insert", ThingDtls.class, null).execute(null, dtls);
      final ThingKey key = new ThingKey();
      key.thingID = 1;
      dtls.name = "new";
      entity("modify", ThingKey.class, ThingDtls.class).execute(null, key, dtls);
    });

    final List<String[]> rows = query("SELECT OPERATIONTYPE, KEYDATA,"
      + " BEFOREDATA, AFTERDATA, PROGRAMNAME FROM AUDITTRAIL"
      + " WHERE TABLENAME = 'AuditedThing' ORDER BY AUDITTRAILID");
    assertEquals(2, rows.size());
    final String[] insert = rows.get(0);
    assertEquals("C", insert[0]);
    // An insert has no earlier values, so its BEFOREDATA is null.
    assertNull(insert[2]);
    assertTrue(insert[3].contains("<F><A>name</A><T>java.lang.String</T><V>old</V></F>"));
    assertEquals("test.intf.Things.rename", insert[4]);

    final String[] modify = rows.get(1);
    assertEquals("U", modify[0]);
    assertTrue(modify[1].contains("<A>thingID</A><T>long</T><V>1</V>"));
    assertTrue(modify[2].contains("<A>name</A><T>java.lang.String</T><V>old</V>"));
    assertTrue(modify[3].contains("<A>name</A><T>java.lang.String</T><V>new</V>"));
    assertTrue(modify[3].contains("<A>versionNo</A><T>int</T><V>2</V>"));
    // The key field goes into KEYDATA only; AFTERDATA carries the other fields.
    assertFalse(modify[3].contains("thingID"));
  }

  @Test
  void logMethodWritesARow() throws Exception {
    inTransaction("test.intf.Things.count", c -> {
      // The user is set inside the transaction before logMethod, and the row's USERNAME is
      // expected to read "auditor".
      TransactionInfo.setCustomUserID("auditor");
      Audit.logMethod();
    });

    final List<String[]> rows = query("SELECT USERNAME, TRANSACTIONTYPE,"
      + " TIMEENTERED FROM AUDITTRAIL WHERE PROGRAMNAME = 'test.intf.Things.count'"
      + " AND TABLENAME IS NULL");
    assertEquals(1, rows.size());
    assertEquals("auditor", rows.get(0)[0]);
    assertEquals("O", rows.get(0)[1]);
  }

  private static DataAccess entity(final String stereotype,
    final Class<?> arg1, final Class<?> arg2) {
    // The stereotype string fills two of the metadata arguments, and "AuditedThing" is the name
    // that appears as TABLENAME in the audit rows.
    return DataAccessFactory.newInstance(new DatabaseMetaData(null, arg1, arg2,
      stereotype, "AuditedThing", stereotype, true, null, true));
  }

  private static List<String[]> query(final String sql) throws Exception {
    final List<String[]> rows = new ArrayList<String[]>();
    // The read runs in its own transaction, begun after the audited one has committed, so it sees
    // the committed rows.
    inTransaction("test.query", c -> {
      try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
        while (rs.next()) {
          final String[] row = new String[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            // JDBC columns start at 1, hence i + 1; every value is read as a string, and SQL nulls
            // come back as null.
            row[i] = rs.getString(i + 1);
          }
          rows.add(row);
        }
      }
    });
    return rows;
  }

  private static void inTransaction(final String name, final Work work)
    throws Exception {
    final TransactionInfo ti = TransactionInfo.setTransactionInfo(
      TransactionInfo.TransactionType.kOnline, new BizTransaction() {
        @Override
        public String getName() {
          return name;
        }

        @Override
        public boolean transactional() {
          return true;
        }
      }, null, null);
    ti.begin();
    try {
      work.run(ti.getInfoConnection());
      ti.commit();
    } catch (final Exception e) {
      // The work is rolled back and the exception rethrown, so the test fails with the original
      // cause.
      ti.rollback();
      throw e;
    } finally {
      ti.closeConnection();
    }
  }
}
