/*
 * Runs the standard entity operations on one table through DataAccessFactory: insert, read,
 * modify, a custom readmulti and remove, each built from its own DatabaseMetaData inside a
 * committed test transaction. The private helpers wrap one operation each, so the tests read as
 * sequences of calls. All tests share the table, and each uses its own ids (1 and 2, 10, 20) so
 * their rows do not collide.
 */
package norvora.util.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.exception.DuplicateRecordException;
import norvora.util.exception.RecordChangedException;
import norvora.util.test.TestDatabase;
import norvora.util.transaction.TestTransaction;
import norvora.util.type.DeepCloneable;
import norvora.util.type.NotFoundIndicator;
import norvora.util.type.ValueList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Entity operations through DataAccessFactory.newInstance(DatabaseMetaData).
 */
public class EntityDataAccessTest {

  /** The entity's row. */
  public static class ItemDtls implements DeepCloneable {
    public long itemID;
    public String name = "";
    /**
     * A version counter: modify raises it, and a modify whose versionNo differs from the stored
     * row is refused.
     */
    public int versionNo;

    @Override
    public Object deepClone() {
      final ItemDtls copy = new ItemDtls();
      copy.itemID = itemID;
      copy.name = name;
      copy.versionNo = versionNo;
      return copy;
    }
  }

  /** The entity's key. */
  public static class ItemKey {
    public long itemID;
  }

  @BeforeAll
  static void init() throws Exception {
    TestDatabase.init();
    TestDatabase.execute("CREATE TABLE DAITEM (ITEMID BIGINT PRIMARY KEY,"
      + " NAME VARCHAR(40), VERSIONNO INT)");
  }

  @Test
  void insertReadModifyReadmultiRemove() throws Exception {
    TestTransaction.commit(c -> {
      insert(1, "one");
      insert(2, "two");
      final ItemDtls one = read(1, null);
      assertEquals("one", one.name);
      one.name = "uno";
      modify(one);
      assertEquals("uno", read(1, null).name);

      final ValueList<ItemDtls> all = new ValueList<ItemDtls>();
      // The where clause itemID <= :itemID with key 2 selects rows 1 and 2, and row 2 comes back
      // second.
      DataAccessFactory.newInstance(new DatabaseMetaData(ItemDtls.class,
        ItemKey.class, null, "readmulti", "DaItem", "readmulti", false,
        "itemID", "itemID <= :itemID")).execute(null, key(2),
          new StandardReadmultiOperation<ItemDtls>(10, all, false), false);
      assertEquals(2, all.size());
      assertEquals("two", all.get(1).name);

      // Remove needs only the key.
      DataAccessFactory.newInstance(new DatabaseMetaData(null, ItemKey.class,
        null, "remove", "DaItem", "remove", false, null, false))
        .execute(null, key(2));
      // With an indicator passed, a missing row yields null and sets the indicator instead of
      // throwing.
      final NotFoundIndicator nf = new NotFoundIndicator();
      assertNull(read(2, nf));
      assertTrue(nf.isNotFound());
    });
  }

  @Test
  void duplicateInsertIsRefused() throws Exception {
    TestTransaction.commit(c -> {
      insert(10, "ten");
      // A second insert with the same key in the same transaction fails with
      // DuplicateRecordException.
      assertThrows(DuplicateRecordException.class, () -> insert(10, "again"));
    });
  }

  @Test
  void staleVersionNoIsRefused() throws Exception {
    TestTransaction.commit(c -> {
      insert(20, "twenty");
      final ItemDtls current = read(20, null);
      // Worked: insert leaves versionNo at 1, and modify raises it to 2 and writes 2 back into
      // current, so a row still carrying 1 is stale.
      modify(current);
      assertEquals(2, current.versionNo);
      final ItemDtls stale = new ItemDtls();
      stale.itemID = 20;
      stale.versionNo = 1;
      assertThrows(RecordChangedException.class, () -> modify(stale));
    });
  }

  private static ItemKey key(final long id) {
    final ItemKey key = new ItemKey();
    key.itemID = id;
    return key;
  }

  private static void insert(final long id, final String name)
    throws Exception {
    final ItemDtls dtls = new ItemDtls();
    dtls.itemID = id;
    dtls.name = name;
    DataAccessFactory.newInstance(new DatabaseMetaData(null, ItemDtls.class,
      null, "insert", "DaItem", "insert", false, null, true))
      .execute(null, dtls);
  }

  private static ItemDtls read(final long id, final NotFoundIndicator nf)
    throws Exception {
    return (ItemDtls) DataAccessFactory.newInstance(new DatabaseMetaData(
      ItemDtls.class, ItemKey.class, null, "read", "DaItem", "read", false,
      null, false)).execute(nf, key(id));
  }

  private static void modify(final ItemDtls dtls) throws Exception {
    // Modify takes the key and the new row separately; the versionNo of dtls is the one checked
    // against the stored row.
    DataAccessFactory.newInstance(new DatabaseMetaData(null, ItemKey.class,
      ItemDtls.class, "modify", "DaItem", "modify", false, null, true))
      .execute(null, key(dtls.itemID), dtls);
  }
}
