package norvora.util.dataaccess;

import norvora.util.resources.Configuration;
import norvora.util.transaction.Resources;

/**
 * Factory for DatabaseAccess instances.
 * 
 */
public final class DataAccessFactory {

  private DataAccessFactory() {

  }

  /**
   * This method returns a new instance of a {@link DatabaseCall} object. When
   * the property norvora.test.store.entitykeys is set, a
   * {@link DatabaseCallSub} is returned instead, which records the keys of
   * inserted entities.
   * 
   * @param mapper
   *          the meta object that maps fields map the correct database column
   *          names
   * @return A new instance of {@link DataAccess} type.
   */
  static public DataAccess newInstance(DatabaseMetaData mapper) {

    // The property is read on every call, so changing it affects only instances created
    // afterwards.
    return Configuration
        .getBooleanProperty("norvora.test.store.entitykeys")
            ? new DatabaseCallSub(mapper)
            : new DatabaseCall(mapper);

  }

  /**
   * Returns the index of the SQL string which can be used.
   * 
   * @return 1 for DB2, 2 for DB2 on z/OS and 0 for any other target.
   */
  static public int getIndexOfSQLString() {

    int result;
    // DB2 is checked before DB2 on z/OS; if both report true the result is 1.
    if (Resources.runningAgainstDB2()) {
      result = 1; // IBM DB2 target
    } else if (Resources.runningAgainstDB2OnZOS()) {
      result = 2; // DB2 on ZOS target
    } else {
      result = 0; // Other target
    }
    return result;
  }
}
