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
 * This interface is used to define a standard interface for Norvora data access,
 * and will be implemented by generated database logic.
 */
public interface DataAccess {

  /**
   * Constant used by database logic to produce some generic messages.
   */
  static final Class<?> kNoResultClass = null;

  /**
   * Constant used by database logic to produce some generic messages.
   */
  static final Class<?> kNoArg1Class = null;

  /**
   * Constant used by database logic to produce some generic messages.
   */
  static final Class<?> kNoArg2Class = null;

  /**
   * Constant defining operation of insert.
   */
  static final String kInsert = "insert";

  /**
   * Constant defining operation of nsinsert.
   */
  static final String kNsInsert = "nsinsert";

  /**
   * Constant defining operation of modify.
   */
  static final String kModify = "modify";

  /**
   * Constant defining operation of nsmodify.
   */
  static final String kNsModify = "nsmodify";

  /**
   * Constant defining operation of nkmodify.
   */
  static final String kNkModify = "nkmodify";

  /**
   * Constant defining operation of remove.
   */
  static final String kRemove = "remove";

  /**
   * Constant defining operation of nsremove.
   */
  static final String kNsRemove = "nsremove";

  /**
   * Constant defining operation of nkremove.
   */
  static final String kNkRemove = "nkremove";

  /**
   * Constant defining operation of read.
   */
  static final String kRead = "read";

  /**
   * Constant defining operation of nsread.
   */
  static final String kNsRead = "nsread";

  /**
   * Constant defining operation of nkread.
   */
  static final String kNkRead = "nkread";

  /**
   * Constant defining operation of readmulti.
   */
  static final String kReadmulti = "readmulti";

  /**
   * Constant defining operation of nsreadmulti.
   */
  static final String kNsReadmulti = "nsreadmulti";

  /**
   * Constant defining operation of nkreadmulti.
   */
  static final String kNkReadmulti = "nkreadmulti";

  /**
   * Constant defining operation of nsmulti.
   */
  static final String kNsMulti = "nsmulti";

  /**
   * Constant defining operation of ns.
   */
  static final String kNs = "ns";

  /**
   * Constant defining operation of batchinsert.
   */
  static final String kBatchInsert = "batchinsert";

  /**
   * Constant defining operation of batchmodify.
   */
  static final String kBatchModify = "batchmodify";

  /**
   * Constant to indicate whether the optimistic lock IS used.
   */
  static final boolean kUseLastUpdatedField = true;

  /**
   * Constant to indicate whether the optimistic lock should be checked.
   */
  static final boolean kUseOptimisticLocking = true;

  /**
   * Constant to indicate whether to perform auditing.
   */
  static final boolean kPerformAuditing = true;

  /**
   * Constant used by database logic to indicate that there is no ORDER BY
   * clause for parameterised queries.
   */
  static final String kNoOrderClause = null;

  /**
   * Constant used by database logic to indicate that there is no WHERE clause
   * for parameterised queries.
   */
  static final String kNoWhereClause = null;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException,
      RecordChangedException, OtherDatabaseException,
      MultipleRecordException, RecordDeletedException;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @param performAuditing
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action, boolean performAuditing)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException,
      RecordChangedException, OtherDatabaseException,
      MultipleRecordException, RecordDeletedException;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @param argument
   *          The argument to the operation.
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action, Object argument)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException,
      RecordChangedException, OtherDatabaseException,
      MultipleRecordException, RecordDeletedException;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @param argument
   *          The argument to the operation.
   * @param performAuditing
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action, Object argument,
      boolean performAuditing)
          throws DatabaseException, AppException, AppRuntimeException,
          InformationalException, RecordNotFoundException,
          RecordChangedException, OtherDatabaseException,
          MultipleRecordException, RecordDeletedException;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @param argument1
   *          The first argument to the operation.
   * @param argument2
   *          The second argument to the operation.
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action, Object argument1,
      Object argument2)
          throws DatabaseException, AppException, AppRuntimeException,
          InformationalException, RecordNotFoundException,
          RecordChangedException, OtherDatabaseException,
          MultipleRecordException, RecordDeletedException;

  /**
   * Executes the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database.
   * 
   * @param action
   *          The object representing the action to be performed
   *          (DatabaseInsert, DatabaseRead, etc).
   * @param argument1
   *          The first argument to the operation.
   * @param argument2
   *          The readmulti operation.
   * @param performAuditing
   *          true if auditing is to be performed
   * @return The result from the action (for reads and multi-reads, this will be
   *         null for not found).
   * @throws DatabaseException
   *           If a database situation occurs.
   * @throws AppException
   *           If an application situation occurs.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws InformationalException
   *           An informational exception.
   * @throws RecordNotFoundException
   *           The record was not found in the database for a modify or delete
   *           operation.
   * @throws RecordChangedException
   *           The record being modified has been modified by another
   *           transaction.
   * @throws OtherDatabaseException
   *           An unknown exception occurred during a database operation.
   * @throws MultipleRecordException
   *           A read returned multiple rows when only one row was expected.
   * @throws RecordDeletedException
   *           The record being read or modified by ID has been marked as
   *           deleted and the ID has been reused.
   */
  Object execute(NotFoundIndicator action, Object argument1,
      ReadmultiOperation<?> argument2,
      boolean performAuditing) throws DatabaseException, AppException,
          AppRuntimeException, InformationalException,
          RecordNotFoundException, RecordChangedException,
          OtherDatabaseException, MultipleRecordException,
          RecordDeletedException;

  /**
   * Prepares a batch statement from the database action specified. The
   * PreparedStatement returned can be queued for later execution by the
   * {@link #queueBatch(Object, Object, PreparedStatementStatementLogger)}
   * method, this method should be used when the same SQL statement needs to be
   * queued up many times with different parameters.
   * 
   * @param sqlKey
   *          The object representing the action to be performed (DatabaseInsert,
   *          DatabaseRead, etc).
   * @param sqlUpdateDtls
   *          The object containing details of the field to be updated.
   * @return The statement to prepare.
   * @throws AppRuntimeException
   *           If an unexpected error occurs.
   * @throws DatabaseException
   *           If the database connection is null or connection is stale
   */
  PreparedStatementStatementLogger constructBatch(Object sqlKey,
      Object sqlUpdateDtls)
          throws AppRuntimeException, DatabaseException;

  /**
   * Queues the PreparedStatement to the database action specified for a known
   * SQL. A subclass of DataAccessException will be thrown if the queue is being
   * used with a prepared statement that does not match the SQL.
   * 
   * @param sqlKey
   *          this key also identifies the batch statement for which the SQL
   *          should be used. This will usually be the same object used to
   *          construct the incoming PreparedStatement using the
   *          constructBatch(...) method.
   * @param preparedStatement
   *          The PreparedStatement to queue.
   * @throws AppException
   *           If an application situation occurs.
   * @throws DatabaseException
   *           If the database connection is null or connection is stale
   */
  void queueBatch(Object sqlKey,
      PreparedStatementStatementLogger preparedStatement)
          throws AppException, DatabaseException;

  /**
   * Queues the PreparedStatement to the database action specified.
   * <p>
   * This will raise an error if the record it tries to modify or delete is not
   * found in the database. If prepared statements are being queued repeatedly,
   * this method should be used - if the same operation is repeated, the SQL
   * string constructed is cached against the <code>sqlKey</code> parameter.
   * 
   * @param sqlKey
   *          The object representing the action to be performed (DatabaseInsert,
   *          DatabaseRead, etc).
   * @param sqlUpdateDtls
   *          The object containing details of the fields to be updated.
   * @param preparedStatement
   *          The PreparedStatement to queue.
   * @throws AppException
   *           If an application situation occurs.
   * @throws DatabaseException
   *           If the database connection is null or connection is stale
   */
  void queueBatch(Object sqlKey, Object sqlUpdateDtls,
      PreparedStatementStatementLogger preparedStatement)
          throws AppException, DatabaseException;

  /**
   * Can be used as a breakpoint target. Do not delete!
   */
  void dump();

  /**
   * Can be used to display the SQL request. Do not delete the method or the
   * arguments.
   * 
   * @param statementLogger
   */
  void showSQL(PreparedStatementLogger statementLogger);

  /**
   * Can be used to display the SQL request. Do not delete the method or the
   * arguments.
   * 
   * @param reader
   * @param writer
   */
  void dump(Object reader, Object writer);
}
