package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DatabaseException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.MultipleRecordException;
import norvora.util.exception.OtherDatabaseException;
import norvora.util.exception.RecordChangedException;
import norvora.util.exception.RecordDeletedException;
import norvora.util.exception.RecordNotFoundException;
import norvora.util.type.NotFoundIndicator;

/**
 * Subclass of DatabaseCall that stores the keys of inserted entities in the
 * KeyRepository. This subclass is only used by the DataAccessFactory when the
 * property norvora.test.store.entitykeys is set.
 *
 */
class DatabaseCallSub extends DatabaseCall {

  /**
   * Constructor.
   *
   * @param mapper
   *          Object responsible for mapping database column names.
   */
  DatabaseCallSub(DatabaseMetaData mapper) {

    super(mapper);

  }

  /**
   * @see norvora.util.dataaccess.DatabaseCall#execute(norvora.util.type.NotFoundIndicator,
   *      Object, Object, norvora.util.dataaccess.ReadmultiOperation, boolean)
   */
  @Override
  Object execute(NotFoundIndicator recordNotFound, Object argument1,
      Object argument2, ReadmultiOperation<?> readmultiOperation,
      boolean allowUpdates) throws DatabaseException, AppException,
          AppRuntimeException, InformationalException,
          RecordNotFoundException, RecordChangedException,
          OtherDatabaseException, MultipleRecordException,
          RecordDeletedException {

    // The key is stored only after the insert returns; if it throws, nothing is added to the
    // repository.
    Object result = super.execute(recordNotFound, argument1, argument2,
        readmultiOperation, allowUpdates);
    // For an insert we put the key in the KeyRepository to be
    // used later
    if (isInsert()) {
      // argument1 is stored as the key under the entity name on every call where isInsert()
      // reports true.
      KeyRepository.insert(getEntityName(), argument1);
    }
    // Return the resulting object (null for not found)
    return result;
  }
}
