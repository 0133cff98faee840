package norvora.util.dataaccess;

import norvora.util.audit.Audit;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.DatabaseException;
import norvora.util.exception.DuplicateRecordException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.LocalisableString;
import norvora.util.exception.MultipleRecordException;
import norvora.util.exception.OtherDatabaseException;
import norvora.util.exception.OverflowException;
import norvora.util.exception.ReadmultiMaxException;
import norvora.util.exception.RecordChangedException;
import norvora.util.exception.RecordDeletedException;
import norvora.util.exception.RecordLockedException;
import norvora.util.exception.RecordNotFoundException;
import norvora.util.exception.StaleConnectionException;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;
import norvora.util.transaction.SQLQueryCacheUtil;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DeepCloneable;
import norvora.util.type.NotFoundIndicator;
import norvora.util.type.UniqueID;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import oracle.jdbc.OracleStatement;

import org.apache.logging.log4j.Logger;

/**
 * Runs one described SQL call on the transaction's connection. This covers binding, execution,
 * optimistic locking, auditing, write callbacks and the query cache. The connection itself is left
 * to the transaction.
 */
class DatabaseCall extends DatabaseCallDescriptor implements DataAccess {

  private static final String kSqlTraceHeader = "SQL: ";

  private static final String kSQLTraceRows = "#rows ";

  DatabaseCall(DatabaseMetaData metaData) {
    super(metaData);
  }

  @Override
  public String toString() {
    return getComputedSQL();
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator)
    throws DatabaseException, AppException, AppRuntimeException,
    InformationalException, RecordNotFoundException, RecordChangedException,
    OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, null, null, null, false);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator,boolean)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator, boolean withLock)
    throws DatabaseException, AppException, AppRuntimeException,
    InformationalException, RecordNotFoundException, RecordChangedException,
    OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, null, null, null, withLock);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator,java.lang.Object)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator, Object sqlKey)
    throws DatabaseException, AppException, AppRuntimeException,
    InformationalException, RecordNotFoundException, RecordChangedException,
    OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, sqlKey, false);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator,java.lang.Object,boolean)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator, Object sqlKey,
    boolean withLock)
    throws DatabaseException, AppException, AppRuntimeException,
    InformationalException, RecordNotFoundException, RecordChangedException,
    OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, sqlKey, null, null, withLock);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator,java.lang.Object,java.lang.Object)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator, Object sqlKey,
    Object sqlUpdateDtls)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException, RecordChangedException,
      OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, sqlKey, sqlUpdateDtls, null, false);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#execute(norvora.util.type.NotFoundIndicator,java.lang.Object,norvora.util.dataaccess.ReadmultiOperation,boolean)
   */
  @Override
  public Object execute(NotFoundIndicator notFoundIndicator, Object sqlKey,
    ReadmultiOperation<?> readmultiOperation, boolean allowUpdates)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException, RecordChangedException,
      OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    return execute(notFoundIndicator, sqlKey, null, readmultiOperation,
      allowUpdates);
  }

  // Used when user specifies SQL key and update details structs and maybe
  // readmultiOperation
  Object execute(NotFoundIndicator notFoundIndicator, Object sqlKey,
    Object sqlUpdateDtls, ReadmultiOperation<?> readmultiOperation,
    boolean allowUpdates)
      throws DatabaseException, AppException, AppRuntimeException,
      InformationalException, RecordNotFoundException, RecordChangedException,
      OtherDatabaseException, MultipleRecordException, RecordDeletedException {

    PreparedStatement sqlStatement = null;

    PreparedStatementStatementLogger preparedStatementAndLogger =
      new PreparedStatementStatementLogger();

    PreparedStatementAndBoolean preparedStatementAndBoolean =
      new PreparedStatementAndBoolean();

    ResultSet resultSet = null;
    Connection databaseConnection = null;

    // Variables for the SQL key and update details structs
    Object keyStruct = sqlKey;
    Object updateDtlsStruct = sqlUpdateDtls;

    // Use a 1 element array to store the number of rows returned.
    long[] numberOfRowsReturnedHolder = new long[1];
    boolean cacheHit = false;
    String sqlText = getComputedSQL();
    long startTime = System.nanoTime();

    boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();
    UUID uuid = null;

    // build the in-flight object - only perform this work if:
    // 1/ jmx is enabled AND
    // 2/ the InFlightCollector is enabled
    if (jmxEnabled
      && NorvoraJMX.getInFlightDataCollector().isEnabled()) {

      uuid =
        NorvoraJMX.getInFlightDataCollector()
          .started(
            ApplicationLayer.dataAccess,
            new InFlightData(TransactionInfo.getInfo().getInfoProgramUser(),
              sqlText));
    }

    // Whether the results may be added to the SQL query cache; this may be
    // changed during the call.
    boolean addResultToSQLQueryCache = true;

    try {
      init();

      // When the descriptor asks for it, the two structs trade roles, so keyStruct is always the
      // one bound from column 1. With no update details, nothing is swapped.
      if (shouldSwapArgs() && updateDtlsStruct != null) {
        Object tmp = keyStruct;
        keyStruct = updateDtlsStruct;
        updateDtlsStruct = tmp;
      }

      // Connection is not to be closed here.
      // Let the callers of transaction manager decide when to close.
      databaseConnection =
        TransactionInfo.getInfo().getInfoConnection();

      // In this case keyStruct and updateDtlsStruct are already swapped
      // across if required

      Object auditMappingsInstance = null;

      if (usesAuditFields() && keyStruct != null) {
        auditMappingsInstance = processAuditMappingFields(keyStruct);
      }

      // The generated ID is placed into keyStruct before the statement is prepared and bound, so
      // the insert carries it. A key field name, when present, selects the ID sequence.
      if (getAutoIdDescriptorField() != null) {
        // this is an insert and we need to set the value into the parameter

        try {

          long uid = ((getAutoIDKeyField() == null) ? UniqueID.nextUniqueID()
            : UniqueID.nextUniqueID(getAutoIDKeyField()));

          getAutoIdDescriptorField().set(keyStruct, uid);

        } catch (IllegalAccessException e) {
          // this should not happen
          throw new AppRuntimeException(e);
        }
      }

      // Set the initial version number if the SQL uses optimistic locking.
      if (isInsert() && usesOptimisticLocking()) {
        // New rows start at version 1. The first optimistic modify compares against 1 and writes
        // 2.
        setVersionOnInsert(keyStruct);
      }

      // prepareStatement runs the optimistic-lock reread for modifies, and that reread increments
      // the version in keyStruct. Key fields are bound below, after this call, so the statement
      // writes the incremented version. Moving the binding above this call would write the old
      // version.
      preparedStatementAndBoolean =
        prepareStatement(keyStruct, updateDtlsStruct, readmultiOperation,
          allowUpdates, databaseConnection, false, addResultToSQLQueryCache);

      addResultToSQLQueryCache =
        preparedStatementAndBoolean.getAddResultToSQLQueryCache();

      preparedStatementAndLogger =
        preparedStatementAndBoolean.getPreparedStatementAndLogger();

      sqlStatement = preparedStatementAndLogger.getPreparedStatement();

      traceCacheState(sqlStatement);

      // Set insert and update fields into SQL statement.
      // If required, exclude fields for updating primary key.

      // For field-value setters 1-based indexing is used, assuming from 1..max
      // fields in the statement.

      // 1st output field position = 1
      int modifyWhereStartingPoint = 1;

      // number of modify objectone fields
      int sqlKeyFieldPos = getNumberObjOneFields();
      // if the sql does not touch a primary key field exclude it from the query
      int numberOfExcludedFields =
        (preparedStatementAndBoolean.getRequireAlternateSQL()
          && getExcludedPrimaryKeyFields() != null) ? getExcludedPrimaryKeyFields()
            .size() : 0;

      // Column layout for a modify, taking 3 key fields and 1 excluded primary key as an example.
      // Key fields take columns 1-2, the last-written date takes 3 (3 + 1 - 1), and audit mappings
      // start at 4. With 2 audit mappings, update and where-clause fields start at column 6 (3 + 4
      // - 1).
      if (usesLastUpdatedField()) {

        // excluded primary key fields are not part of the statement, so the
        // position of the last written field is reduced by their number.
        int positionOfLastWrittenDateField =
          sqlKeyFieldPos
            + modifyWhereStartingPoint - numberOfExcludedFields;

        processLastWrittenDateInSQLStatement(sqlStatement,
          positionOfLastWrittenDateField, preparedStatementAndLogger
            .getPreparedStatementLogger());

        // add one place position for the field setter
        modifyWhereStartingPoint++;
      }

      // If audit mapping present then assign values from mappings
      // object to "to be updated" fields in the SQL.
      int numberOfAuditMappings =
        processAuditMappingFieldsInSQLStatement(auditMappingsInstance,
          sqlStatement,
          sqlKeyFieldPos + modifyWhereStartingPoint - numberOfExcludedFields,
          preparedStatementAndLogger.getPreparedStatementLogger());

      modifyWhereStartingPoint += numberOfAuditMappings;

      // Set PK and mandatory field values into SQL.
      // Starts after beginning and optional audit and last written location fields.
      setStatementFields(1, 0, sqlKeyFieldPos, sqlStatement, keyStruct,
        preparedStatementAndBoolean.getRequireAlternateSQL(),
        preparedStatementAndLogger.getPreparedStatementLogger());

      // Set update and "where clause" field values.
      setStatementFields(sqlKeyFieldPos + modifyWhereStartingPoint
        - numberOfExcludedFields, sqlKeyFieldPos, getInObjectFields().length,
        sqlStatement, updateDtlsStruct, false, preparedStatementAndLogger
          .getPreparedStatementLogger());

      // The pre-write callback runs before executeUpdate. If the update throws or affects no rows,
      // the post-write callbacks are never invoked.
      if (!isQuery()) { // i.e. for singles, modifies, inserts

        PostWriteCallback postWriteCallback =
          preWriteCallback(keyStruct, updateDtlsStruct);

        int result = sqlStatement.executeUpdate();

        preparedStatementAndLogger.getPreparedStatementLogger().showSQL();

        // Zero affected rows is treated as not found. In that case the cache is not invalidated
        // and the post-write callbacks do not run.
        if (result == 0) {
          throw new RecordNotFoundException(this, keyStruct, updateDtlsStruct);
        }

        // The query cache is invalidated only after a write has affected at least one row.
        checkSQLStatementExecutedAffectsQueryCache();

        postWriteCallback(keyStruct, updateDtlsStruct, postWriteCallback);

        return null;

      } else { // is query

        ObjectAndBoolean objectAndBoolean;

        // Only read-only queries are looked up in the cache, and only when the flag is still set
        // and the cache is enabled.
        if (isCacheable(allowUpdates, addResultToSQLQueryCache)) {

          // try to retrieve the data from the cache
          objectAndBoolean =
            retrieveResultsFromCache(readmultiOperation, keyStruct,
              addResultToSQLQueryCache, numberOfRowsReturnedHolder);

          addResultToSQLQueryCache = objectAndBoolean
            .getAddResultToSQLQueryCache();

          if (objectAndBoolean.getMyObject() != null) {

            // setting the not found param to false as we have retrieved the data
            // we were looking for
            if (isSingleton() && notFoundIndicator != null) {

              notFoundIndicator.setNotFound(false);
            }

            cacheHit = true;

            return objectAndBoolean.getMyObject();
          }
        }

        resultSet = sqlStatement.executeQuery();

        preparedStatementAndLogger.getPreparedStatementLogger().showSQL();

        // Only the singleton branch sets this again. The readmulti branches leave it null, so
        // execute() returns null for them, and their results reach the caller only through the
        // callbacks.
        objectAndBoolean = null; // reset from cache to use again for other code.

        // There are three paths. A singleton reads one row. A StandardReadmultiOperation, when
        // caching applies, first loads all rows into an array so they can be cached whole. Any
        // other operation, or any uncached read, streams rows straight from the result set.
        // Non-singleton queries require a non-null readmultiOperation.
        if (isSingleton()) {

          objectAndBoolean =
            getSingletonResult(resultSet, keyStruct, updateDtlsStruct,
              notFoundIndicator, addResultToSQLQueryCache);

          // A not-found singleton has a null object and is counted as zero rows.
          if (objectAndBoolean.getMyObject() != null) {
            // the notfound case is when the records read is 0 -- dont consider that!
            numberOfRowsReturnedHolder[0] = 1;
          }

          addResultToSQLQueryCache =
            objectAndBoolean.getAddResultToSQLQueryCache();

          // data has been retrieved.
          // add the single result to the query cache
          if (isCacheable(allowUpdates,
            objectAndBoolean.getAddResultToSQLQueryCache())) {
            addResultsOfSingletonReadToSingleQueryCache(keyStruct, objectAndBoolean
              .getMyObject());
          }

        } else if (isCacheable(allowUpdates, addResultToSQLQueryCache)
          && // ensure query caching is enabled
          readmultiOperation.getClass() == StandardReadmultiOperation.class) {

          // standard readmulti operation with query caching enabled

          final ObjectArrayAndBoolean objectArrayAndBoolean =
            getResultObjectArray(resultSet, keyStruct, updateDtlsStruct,
              addResultToSQLQueryCache);
          // The standard readmulti path matches the exact class only, so subclasses of
          // StandardReadmultiOperation take the streaming path.
          addResultToSQLQueryCache =
            objectArrayAndBoolean.getAddResultToSQLQueryCache();

          // data has been retrieved.
          // add the results to the query cache
          if (isCacheable(allowUpdates, addResultToSQLQueryCache)) {
            addResultsOfMultiReadToMultiQueryCache(keyStruct, objectArrayAndBoolean
              .getMyObjectArray());
          }

          addResultToSQLQueryCache = executeReadmultiCallbacks(
            objectArrayAndBoolean.getMyObjectArray(), readmultiOperation, null,
            null, null, addResultToSQLQueryCache, numberOfRowsReturnedHolder);

        } else {

          // other readmulti operations, or query caching disabled:
          // process the rows directly from the result set without caching
          addResultToSQLQueryCache =
            executeReadmultiCallbacks(null, readmultiOperation, resultSet,
              keyStruct, updateDtlsStruct, addResultToSQLQueryCache,
              numberOfRowsReturnedHolder);

        }

        if (objectAndBoolean == null) {

          // Ensure cleanup is done
          // Finally block ensures this will be executed even if an
          // exception is caught.
          return null;

        } else {

          return objectAndBoolean.getMyObject();
        }
      }

    } catch (SQLException s) {
      diagnoseSQLException(keyStruct, updateDtlsStruct, s);
      return null;
    } finally {

      // Cleanup and statistics run on every exit, including a cache hit or an exception. The
      // connection belongs to the transaction and is left open.
      try {

        statementCleanUp(sqlStatement, resultSet);
        preparedStatementAndLogger = null;
      } finally {
        // stats
        if (jmxEnabled) {
          // Rows read stays 0 when the call failed before the holder was written.
          long recordsRead = 0;
          if (numberOfRowsReturnedHolder != null
            && numberOfRowsReturnedHolder.length > 0) {
            recordsRead = numberOfRowsReturnedHolder[0];
          }
          // add the SQL stats
          NorvoraServerCoreStats.addSQLStats(sqlText, System.nanoTime()
            - startTime, recordsRead, cacheHit);
        }

        // A uuid exists only if the in-flight collector accepted the call, so started and ended
        // always pair.
        if (uuid != null) {
          NorvoraJMX.getInFlightDataCollector().ended(uuid);
        }
      }
    }
  }

  /**
   * When the disabling property is set, both the returned callback and the factory callback are
   * skipped. The returned callback runs first.
   */
  private void postWriteCallback(Object keyStruct, Object updateDtlsStruct,
    PostWriteCallback postWriteCallback) throws AppException,
    InformationalException {

    if (!Configuration
      .getBooleanProperty("norvora.custom.disable.database.callback")) {

      if (postWriteCallback != null) {

        postWriteCallback.postWrite();
      }
      DatabaseWriteCallback databaseWriteCallback =
        DatabaseWriteCallbackFactory.newInstance();
      if (databaseWriteCallback != null) {

        Object key = updateDtlsStruct;
        Object dtls = keyStruct;

        // Remove stereotypes pass the structs in their bound order. Every other stereotype passes
        // them reversed, so the callback's key is the update details struct.
        if (getStereotype() == "remove" || getStereotype() == "nsremove") {

          key = keyStruct;
          dtls = updateDtlsStruct;
        }

        databaseWriteCallback.postWrite(key, dtls, getStereotype(),
          getEntityName(), getOpName());
      }
    }

  }

  /**
   * Invokes the pre-write database callback, if any.
   * @param keyStruct
   * @param updateDtlsStruct
   * @return the post-write callback returned by the pre-write callback
   * @throws InformationalException
   * @throws AppException
   */
  private PostWriteCallback preWriteCallback(Object keyStruct,
    Object updateDtlsStruct) throws AppException, InformationalException {

    // Returns null when callbacks are disabled or the factory has none. postWriteCallback()
    // accepts that null.
    PostWriteCallback postWriteCallback = null;

    if (!Configuration
      .getBooleanProperty("norvora.custom.disable.database.callback")) {

      DatabaseWriteCallback databaseWriteCallback =
        DatabaseWriteCallbackFactory.newInstance();

      if (databaseWriteCallback != null) {
        Object key = updateDtlsStruct;
        Object dtls = keyStruct;
        if (getStereotype() == "remove" || getStereotype() == "nsremove") {

          key = keyStruct;
          dtls = updateDtlsStruct;
        }

        postWriteCallback =
          databaseWriteCallback.preWrite(key, dtls, getStereotype(),
            getEntityName(), getOpName());
      }
    }

    return postWriteCallback;
  }

  /**
   * Reads every remaining row into an array. The cache flag ends false as soon as any row reports
   * an uncacheable column.
   */
  private ObjectArrayAndBoolean getResultObjectArray(ResultSet resultSet,
    Object sqlKey, Object sqlUpdateDtls, boolean addResultToSQLQueryCache)
      throws AppRuntimeException {

    List<Object> multipleResults = new LinkedList<Object>();
    ObjectArrayAndBoolean result = new ObjectArrayAndBoolean();
    result.setAddResultToSQLQueryCache(addResultToSQLQueryCache);
    result.setMyObjectArray(null);

    try {
      while (resultSet.next()) {

        ObjectAndBoolean objectAndBoolean =
          getResultObject(resultSet, result.getAddResultToSQLQueryCache());
        multipleResults.add(objectAndBoolean.getMyObject());
        result.setAddResultToSQLQueryCache(objectAndBoolean
          .getAddResultToSQLQueryCache());
      }

    } catch (InstantiationException e) {
      throw new AppRuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new AppRuntimeException(e);
    } catch (SQLException s) {
      diagnoseSQLException(sqlKey, sqlUpdateDtls, s);

      return result;
    }

    result.setMyObjectArray(multipleResults.toArray(new Object[multipleResults
      .size()]));

    return result;
  }

  private void processLastWrittenDateInSQLStatement(
    PreparedStatement sqlStatement, int position,
    PreparedStatementLogger preparedStatementLogger) throws SQLException {

    // The timestamp comes from the transaction's system date and time, not the database clock.
    Timestamp timestamp =
      new Timestamp(TransactionInfo.getSystemDateTime().asLong());

    sqlStatement.setTimestamp(position, timestamp);

    preparedStatementLogger.saveQueryParamValue(position, timestamp);
  }

  /**
   * @see norvora.util.dataaccess.DataAccess#queueBatch(java.lang.Object,norvora.util.dataaccess.PreparedStatementStatementLogger)
   */
  @Override
  public void queueBatch(Object sqlKey,
    PreparedStatementStatementLogger batchStatement)
      throws AppException, DatabaseException {

    queueBatch(sqlKey, null, batchStatement);
  }

  /**
   * Constructs a prepared statement and logger onto which sqlKey and
   * sqlUpdateDtls structures can be queued.
   *
   * @param sqlKey
   * @param sqlUpdateDtls
   * @return the prepared statement and its logger
   * @throws AppRuntimeException
   * @throws DatabaseException
   */
  @Override
  public PreparedStatementStatementLogger constructBatch(Object sqlKey,
    Object sqlUpdateDtls) throws AppRuntimeException, DatabaseException {

    // Batch mode never uses the alternate SQL, so every queued row binds the full column list.
    PreparedStatement sqlStatement = null;
    PreparedStatementStatementLogger statementAndLogger =
      new PreparedStatementStatementLogger();
    boolean addResultToSQLQueryCache = true;
    PreparedStatementAndBoolean preparedStatementAndBoolean;
    Connection databaseConnection = null;

    // Variables for the SQL key and update details structs
    Object keyStruct = sqlKey;
    Object updateDtlsStruct = sqlUpdateDtls;

    try {
      init();

      if (shouldSwapArgs() && updateDtlsStruct != null) {
        Object tmp = keyStruct;
        keyStruct = updateDtlsStruct;
        updateDtlsStruct = tmp;
      }

      // In this case keyStruct and updateDtlsStruct are already swapped
      // across if required

      // Connection is not to be closed here.
      // Let the callers of transaction manager decide when to close.
      databaseConnection =
        TransactionInfo.getInfo().getInfoConnection();

      try {
        preparedStatementAndBoolean =
          prepareStatement(keyStruct, updateDtlsStruct, null, false,
            databaseConnection, true, addResultToSQLQueryCache);

        statementAndLogger =
          preparedStatementAndBoolean.getPreparedStatementAndLogger();

        sqlStatement = statementAndLogger.getPreparedStatement();

      } catch (AppException ae) {
        // Checked exceptions are wrapped because this method declares only AppRuntimeException and
        // DatabaseException.
        throw new AppRuntimeException(ae);
      } catch (InformationalException ie) {
        throw new AppRuntimeException(ie);
      }

      traceCacheState(sqlStatement);

    } catch (SQLException s) {
      diagnoseSQLException(keyStruct, updateDtlsStruct, s);
    }

    return statementAndLogger;
  }

  /**
   * Queue keys, update details and callbacks to be used in the later batch.
   *
   * @param sqlKey
   * @param sqlUpdateDtls
   * @param preparedStatementAndLogger
   * @throws AppException
   * @throws AppRuntimeException
   * @throws DatabaseException
   */
  @Override
  public void queueBatch(Object sqlKey, Object sqlUpdateDtls,
    PreparedStatementStatementLogger preparedStatementAndLogger)
      throws AppException, AppRuntimeException, DatabaseException {

    // Variables for the SQL key and update details structs
    // Also used to retain signature of parameters
    Object keyStruct = sqlKey;
    Object updateDtlsStruct = sqlUpdateDtls;
    // This follows the same order as execute(): swap, generated ID, initial version, audit, then
    // binding. The difference is that no primary key fields are excluded, so positions omit that
    // adjustment.
    init();

    if (shouldSwapArgs() && updateDtlsStruct != null) {
      Object tmp = keyStruct;
      keyStruct = updateDtlsStruct;
      updateDtlsStruct = tmp;
    }

    // In this case keyStruct and updateDtlsStruct are already swapped
    // across if required

    if (getAutoIdDescriptorField() != null) {
      // this is an insert and we need to set the value into the parameter

      try {

        long uid = ((getAutoIDKeyField() == null) ? UniqueID.nextUniqueID()
          : UniqueID.nextUniqueID(getAutoIDKeyField()));

        getAutoIdDescriptorField().set(keyStruct, uid);

      } catch (IllegalAccessException e) {
        // this should not happen
        throw new AppRuntimeException(e);
      }
    }

    // Set the initial version number if the SQL uses optimistic locking.
    if (isInsert() && usesOptimisticLocking()) {
      setVersionOnInsert(keyStruct);
    }

    Object auditMappingsInstance = null;

    // Here audit mapping runs whenever keyStruct is present, independent of usesAuditFields().
    if (keyStruct != null) {
      // implement audit functions for batch
      auditMappingsInstance = processAuditMappingFields(keyStruct);
    }

    try {

      // 1st output field
      int modifyWhereStartingPoint = 1;

      // mandatory sqlKey field position
      int sqlKeyFieldPos = getNumberObjOneFields();
      if (usesLastUpdatedField()) {

        // With 3 key fields, the last-written date goes in column 4 and audit mappings start at 5.
        int positionOfLastWrittenDateField =
          sqlKeyFieldPos
            + modifyWhereStartingPoint;

        processLastWrittenDateInSQLStatement(preparedStatementAndLogger
          .getPreparedStatement(), positionOfLastWrittenDateField,
          preparedStatementAndLogger.getPreparedStatementLogger());

        // add one place position for the field setter
        modifyWhereStartingPoint++;
      }

      // If audit mapping present then assign values from mappings
      // object to "to be updated" fields in the SQL.
      int numberOfAuditMappings =
        processAuditMappingFieldsInSQLStatement(auditMappingsInstance,
          preparedStatementAndLogger.getPreparedStatement(), sqlKeyFieldPos
            + modifyWhereStartingPoint, preparedStatementAndLogger
              .getPreparedStatementLogger());

      modifyWhereStartingPoint += numberOfAuditMappings;

      // Set PK and mandatory field values into SQL.
      // Starts after beginning and optional audit fields.
      setStatementFields(1, 0, sqlKeyFieldPos, preparedStatementAndLogger
        .getPreparedStatement(), keyStruct, false,
        preparedStatementAndLogger.getPreparedStatementLogger());

      // Set update and "where clause" field values.
      setStatementFields(sqlKeyFieldPos + modifyWhereStartingPoint,
        sqlKeyFieldPos, getInObjectFields().length, preparedStatementAndLogger
          .getPreparedStatement(), updateDtlsStruct, false,
        preparedStatementAndLogger.getPreparedStatementLogger());

      Collection<DatabaseWriteCallbackInfo> databaseCallbackInfo =
        preparedStatementAndLogger.getDatabaseCallbackInfo();

      if (databaseCallbackInfo == null) {
        databaseCallbackInfo = new ArrayList<DatabaseWriteCallbackInfo>();
      }

      DatabaseWriteCallbackInfo databaseWriteCallbackInfo =
        new DatabaseWriteCallbackInfo();

      Object dbCallbackKeyStruct = null;
      Object dbCallbackDtlsStruct = null;

      // The structs are deep-cloned so later changes to them do not alter the values recorded for
      // the post-write callbacks. Both must implement DeepCloneable.
      if (updateDtlsStruct != null) {
        dbCallbackKeyStruct = ((DeepCloneable) updateDtlsStruct).deepClone();
      }
      if (keyStruct != null) {
        dbCallbackDtlsStruct = ((DeepCloneable) keyStruct).deepClone();
      }

      databaseWriteCallbackInfo.setKeyStruct(dbCallbackKeyStruct);
      databaseWriteCallbackInfo.setDtlsStruct(dbCallbackDtlsStruct);
      databaseWriteCallbackInfo.setStereotype(getStereotype());
      databaseWriteCallbackInfo.setTablename(getEntityName());
      databaseWriteCallbackInfo.setOperationName(getOpName());

      databaseCallbackInfo.add(databaseWriteCallbackInfo);

      preparedStatementAndLogger
        .setDatabaseCallbackInfo(databaseCallbackInfo);
      // Parameters must all be bound before addBatch, which comes next.
      if (Trace.tracingSqlArgs()) {
        dump(keyStruct, updateDtlsStruct);
      }

      // add statement details to the batch
      preparedStatementAndLogger.getPreparedStatement().addBatch();

    } catch (SQLException s) {
      diagnoseSQLException(keyStruct, updateDtlsStruct, s);
    }
  }

  /**
   * Shows the SQL held by the given prepared statement logger.
   *
   * @see norvora.util.dataaccess.DataAccess#showSQL(norvora.util.dataaccess.PreparedStatementLogger)
   */
  @Override
  public void showSQL(PreparedStatementLogger preparedStatementLogger) {

    preparedStatementLogger.showSQL();
  }

  /**
   * Copies every same-named field from a freshly populated audit mappings instance into the
   * details struct. Target fields with no matching source keep their values.
   */
  private Object processAuditMappingFields(Object detailsParameter)
    throws AppRuntimeException {

    AuditMappingsHelper auditMappingsHelper = getAuditMappingsHelper();

    if (auditMappingsHelper == null) {

      return null;
    }

    Object auditMappingsInstance =
      auditMappingsHelper.createAuditMappingsInstance();

    // Populate the audit mappings instance for the current operation.
    auditMappingsHelper.callSetters(auditMappingsInstance, isInsert(),
      isModify());

    // Assign values from the audit mappings object to the matching
    // fields of the details struct
    Field[] auditMappingFieldTarget = getAuditMappingsTarget();
    Field[] auditMappingFieldSource = getAuditMappingsSource();

    for (int i = 0; i < auditMappingFieldTarget.length; i++) {

      Field currentTarget = auditMappingFieldTarget[i];
      Field currentSource = null;

      for (int j = 0; j < auditMappingFieldSource.length; j++) {

        Field auditMappingsField = auditMappingFieldSource[j];

        if (auditMappingsField.getName().equals(currentTarget.getName())) {
          currentSource = auditMappingsField;
          break;
        }
      }

      if (currentSource != null) {

        Class<?> currentType = currentTarget.getType();

        try {

          // Primitive fields go through typed accessors, because Field.set would otherwise have to
          // unbox through wrapper types.
          if (currentType == Integer.TYPE) {

            currentTarget.setInt(detailsParameter, currentSource
              .getInt(auditMappingsInstance));
          } else if (currentType == Long.TYPE) {

            currentTarget.setLong(detailsParameter, currentSource
              .getLong(auditMappingsInstance));
          } else if (currentType == Character.TYPE) {

            currentTarget.setChar(detailsParameter, currentSource
              .getChar(auditMappingsInstance));
          } else if (currentType == Byte.TYPE) {

            currentTarget.setByte(detailsParameter, currentSource
              .getByte(auditMappingsInstance));
          } else if (currentType == Double.TYPE) {

            currentTarget.setDouble(detailsParameter, currentSource
              .getDouble(auditMappingsInstance));
          } else if (currentType == Float.TYPE) {

            currentTarget.setFloat(detailsParameter, currentSource
              .getFloat(auditMappingsInstance));
          } else if (currentType == Short.TYPE) {

            currentTarget.setShort(detailsParameter, currentSource
              .getShort(auditMappingsInstance));
          } else if (currentType == Boolean.TYPE) {

            currentTarget.setBoolean(detailsParameter, currentSource
              .getBoolean(auditMappingsInstance));
          } else {
            // Assume object of some type

            currentTarget.set(detailsParameter, currentSource
              .get(auditMappingsInstance));
          }

        } catch (IllegalAccessException ia) {
          AppException appException =
            new AppException(
              INFRASTRUCTURE.RUN_ID_ERROR_SETTING_AUDITMAPPING_FIELD_IN_STRUCT,
              ia);
          appException.arg(currentSource.getName());
          throw new AppRuntimeException(appException);
        }
      }
    }

    return auditMappingsInstance;
  }

  // For parameters added since last part of the SQL statement executed with prepared statement
  // At the moment, this is only audit fields.
  // (Unlike setStatementFields this method does not assume sqlParametered object need to start at 0.)
  private int processAuditMappingFieldsInSQLStatement(
    Object auditMappingsInstance, PreparedStatement sqlStatement,
    int fromPosition, PreparedStatementLogger preparedStatementLogger)
      throws SQLException, AppRuntimeException {

    // Look for any audit fields
    AuditMappingsHelper auditMappingsHelper = getAuditMappingsHelper();

    // Instance of auditMappings class won't be present if using a select
    // (as it only assigns values in the SQL statement) which does not have
    // any audit fields.
    if (auditMappingsHelper == null) {

      return 0;
    }

    String[] auditMappingsEntityTarget = getAuditMappingsEntityTarget();

    // true when no audit mappings
    if (auditMappingsEntityTarget == null
      || auditMappingsEntityTarget.length == 0) {

      return 0;
    }

    // Requires a non-null mappings instance whenever the helper and targets exist.
    Class<?> auditMappingsClass = auditMappingsInstance.getClass();

    for (int i = 0; i < auditMappingsEntityTarget.length; i++) {

      String currentTargetName = auditMappingsEntityTarget[i];

      Field auditMappingField;
      // Get field by name
      try {
        auditMappingField = auditMappingsClass.getField(currentTargetName);
      } catch (NoSuchFieldException nsf) {
        // no field named 'currentTargetName' found on auditMappingsInstance class
        continue;
      }

      Class<?> currentType = auditMappingField.getType();

      try {

        // The position is derived from the target index, not from the number of fields set. A
        // target skipped above still reserves its column. With fromPosition 4 and targets [a, b],
        // a is bound at 4 and b at 5, even if a has no field.
        int fieldPos = fromPosition + i;

        Object obj = auditMappingField.get(auditMappingsInstance);

        ColumnMapper columnMapper =
          DatabaseFlavour.getCurrentFlavour().getColumnMapper(currentType);

        columnMapper
          .setColumn(sqlStatement, fieldPos/*position*/, obj /*fieldObject*/);

        preparedStatementLogger.saveQueryParamValue(fieldPos, obj);

      } catch (IllegalAccessException ia) {

        AppException appException =
          new AppException(
            INFRASTRUCTURE.RUN_ID_ERROR_SETTING_AUDITMAPPING_FIELD_IN_SQL, ia);

        appException.arg(auditMappingField.getName());

        throw new AppRuntimeException(appException);
      }
    }

    // every target occupies a position in the statement
    return auditMappingsEntityTarget.length;
  }

  /**
   * Close failures are swallowed, so cleanup in a finally block never throws.
   */
  private void statementCleanUp(PreparedStatement sqlStatement,
    ResultSet resultSet) {

    try {

      if (resultSet != null) {
        resultSet.close();
      }
      if (sqlStatement != null) {
        sqlStatement.close();
      }

    } catch (SQLException sq) {
      // Couldn't close a resultstream
      // Ignore the exception
    }
  }

  /**
   * Never returns normally. Every path throws a DatabaseException subtype, and any SQL error
   * without a specific mapping becomes OtherDatabaseException.
   */
  private void diagnoseSQLException(Object sqlKey, Object sqlUpdateDtls,
    SQLException s) throws DatabaseException {

    // The exception is matched by the simple class name only, so a StaleConnectionException from
    // any package is mapped here.
    if (s.getClass().getName().endsWith(".StaleConnectionException")) {
      throw new StaleConnectionException(s, this, sqlKey, sqlUpdateDtls);
    }

    Logger invokeLogger = TraceLogger.getTraceLogger("Trace");
    invokeLogger.error(s.getMessage());

    DatabaseFlavour.ExceptionType exceptionType =
      DatabaseFlavour.getCurrentFlavour().diagnoseException(s.getSQLState(),
        s.getErrorCode());

    if (!exceptionType.equals(DatabaseFlavour.ExceptionType.kUnknownError)) {

      if (exceptionType.equals(DatabaseFlavour.ExceptionType.kDuplicate)) {
        throw new DuplicateRecordException(s, this, sqlKey, sqlUpdateDtls);
      } else if (exceptionType
        .equals(DatabaseFlavour.ExceptionType.kForeignKeyViolation)) {
        // Foreign key violations map to the same type as the fallback, but they are named here so
        // the fallback only covers what the flavour could not classify.
        throw new OtherDatabaseException(s, this, sqlKey, sqlUpdateDtls);
      } else if (exceptionType
        .equals(DatabaseFlavour.ExceptionType.kRecordLocked)) {
        throw new RecordLockedException(s, this, sqlKey, sqlUpdateDtls);
      } else if (exceptionType.equals(DatabaseFlavour.ExceptionType.kOverflow)) {
        throw new OverflowException(s, this, sqlKey, sqlUpdateDtls);
      }

    }

    // All else fails...
    throw new OtherDatabaseException(s, this, sqlKey, sqlUpdateDtls);

  }

  // performs the prepared statement for all modes of operation (query, modify, batch mode etc)
  private PreparedStatementAndBoolean prepareStatement(Object sqlKey,
    Object sqlUpdateDtls, ReadmultiOperation<?> readmultiOperation,
    boolean allowUpdates, Connection databaseConnection, boolean batchMode,
    boolean addResultToSQLQueryCache)
      throws SQLException, AppException, InformationalException,
      AppRuntimeException,
      OtherDatabaseException, RecordNotFoundException, MultipleRecordException,
      RecordDeletedException, RecordChangedException, DatabaseException {

    boolean performsAuditing = performsAuditing();

    PreparedStatement sqlStatement;

    PreparedStatementStatementLogger preparedStatementStatementLogger =
      new PreparedStatementStatementLogger();

    PreparedStatementAndBoolean preparedStatementAndBoolean =
      new PreparedStatementAndBoolean();

    preparedStatementAndBoolean
      .setAddResultToSQLQueryCache(addResultToSQLQueryCache);

    if (isQuery()) {

      String strSqlToExecute = null;
      int concurrency = 0;

      // A singleton read with updates uses the locking SQL over a read-only cursor. A readmulti
      // with updates uses the plain SQL over an updatable cursor instead.
      if (isSingleton()) {
        // if updates are allowed and a singleton is being read in, then 'update' clause applies.
        strSqlToExecute =
          (allowUpdates) ? getStringSQLForUpdate() : getComputedSQL();

        concurrency = ResultSet.CONCUR_READ_ONLY;
      } else {

        strSqlToExecute = getComputedSQL();

        concurrency =
          (allowUpdates) ? ResultSet.CONCUR_UPDATABLE
            : ResultSet.CONCUR_READ_ONLY;
      }

      // Isolation Level - ensure that the lock is never placed when this option of the
      // transaction isolation is selected
      if (!allowUpdates) {

        // The isolation suffix is appended only to read-only queries, so locking reads never carry
        // it.
        strSqlToExecute += DatabaseFlavour.getOptionalIsolationString();
      }

      if (Trace.tracingSql() && Trace.tracingSqlArgs()) {

        dump(sqlKey, sqlUpdateDtls);
      }

      sqlStatement = databaseConnection.prepareStatement(strSqlToExecute,
        ResultSet.TYPE_FORWARD_ONLY, concurrency);

      preparedStatementStatementLogger
        .setPreparedStatementLogger(new PreparedStatementLogger(
          strSqlToExecute, getEntityName()));

      traceCacheState(sqlStatement);

      // For a maximum of 100, at most 101 rows are fetched. A 101st row shows that the maximum was
      // exceeded without reading the whole result.
      if (!isSingleton() && readmultiOperation != null
        && readmultiOperation.requireInformational()
        && readmultiOperation.getMaximum() != 0) {

        // retrieve one additional row from the database so that the number of read elements
        // that is equal to the maximum can be determined
        sqlStatement.setMaxRows(readmultiOperation.getMaximum() + 1);
      }

      // Query auditing happens at prepare time, before the statement runs, so failed queries are
      // logged too.
      if (performsAuditing) {

        Audit.logDataAccess(getEntityName(), getOpName(), sqlKey, null,
          sqlUpdateDtls, operationType());
      }

    } else {

      // Do an update, insert or delete

      // no need if batch operation
      if (isModify() && !batchMode) {

        // Can we exclude unchanged primary keys from the SQL?
        preparedStatementAndBoolean
          .setRequireAlternateSQL(canExcludePrimaryKeyUpdate(sqlUpdateDtls,
            sqlKey));
      }

      String strSqlToExecute = null;

      // The alternate SQL leaves out unchanged primary key columns. The execute path skips the
      // same fields when binding, so the two must agree on getExcludedPrimaryKeyFields().
      if (preparedStatementAndBoolean.getRequireAlternateSQL()) {

        strSqlToExecute = getAlternateSQL();
      } else {

        strSqlToExecute = getComputedSQL();
      }

      if (Trace.tracingSql() && Trace.tracingSqlArgs()) {

        dump(sqlKey, sqlUpdateDtls);
      }

      sqlStatement = databaseConnection.prepareStatement(strSqlToExecute);

      preparedStatementStatementLogger
        .setPreparedStatementLogger(new PreparedStatementLogger(
          strSqlToExecute, getEntityName()));

      traceCacheState(sqlStatement);

      // A modify with optimistic locking is audited inside executeReread with old values. Deletes
      // are logged with the key only. Inserts and other modifies are logged with the structs in
      // reverse order.
      if (usesOptimisticLocking() && isModify()) {

        preparedStatementAndBoolean
          .setAddResultToSQLQueryCache(executeReread(sqlKey, sqlUpdateDtls,
            databaseConnection, addResultToSQLQueryCache)
            .getAddResultToSQLQueryCache());
      } else if (!isModify() && !isInsert()) {

        // Modify is normally logged by executeReread

        if (performsAuditing) {

          Audit.logDataAccess(getEntityName(), getOpName(), sqlKey, null, null,
            operationType());
        }

      } else if (performsAuditing) {

        Audit.logDataAccess(getEntityName(), getOpName(), sqlUpdateDtls, null,
          sqlKey, operationType());
      }
    }

    // If a property is present for "query timeout" then pass this
    // (as an integer number of seconds) to the statement.

    int queryTimeout = Configuration.getQueryTimeout();

    // A timeout of -1 means none is configured, and the driver default is kept.
    if (queryTimeout != -1) {

      sqlStatement.setQueryTimeout(queryTimeout);
    }

    preparedStatementStatementLogger.setPreparedStatement(sqlStatement);
    preparedStatementAndBoolean
      .setPreparedStatementAndLogger(preparedStatementStatementLogger);

    return preparedStatementAndBoolean;
  }

  /**
   * Logs prepared-statement cache hits only on the Oracle driver. The cast requires an
   * OracleStatement once the early returns are passed.
   */
  private void traceCacheState(PreparedStatement sqlStatement) {

    if (Configuration.tracingOraclePrepStatementCacheAccess()) {

      int creationState = 0;
      // On 1.5 runtimes or the IBM application server, nothing is traced.
      if (System.getProperty("java.version").startsWith("1.5")
        || ((Configuration.getASVendor() != null) && Configuration
            .getASVendor().equalsIgnoreCase("IBM"))) {
        return;
      }

      creationState = ((OracleStatement) sqlStatement).creationState();

      Logger namedLogger =
        TraceLogger.getTraceLogger("Trace.DataAccess." + getEntityName());

      // NEW means the statement was not taken from the driver's cache.
      if (creationState == OracleStatement.NEW) {

        namedLogger.debug(INFRASTRUCTURE.LOG_ID_PREP_STATEMENT_CACHE_MISS
          .toString());
      } else {

        namedLogger.debug(INFRASTRUCTURE.LOG_ID_PREP_STATEMENT_CACHE_HIT
          .toString());
      }

    }

  }

  private void setVersionOnInsert(Object sqlKey) throws AppRuntimeException {

    try {
      getVersionNumberField().set(sqlKey, 1);
    } catch (IllegalAccessException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * The row is reread with the where-clause values from sqlUpdateDtls, and its version is compared
   * with the caller's. A missing row gives RecordDeletedException and more than one row gives
   * MultipleRecordException. On a match, the caller's version is incremented.
   */
  private ObjectAndBoolean executeReread(Object sqlKey, Object sqlUpdateDtls,
    Connection databaseConnection, boolean addResultToSQLQueryCache)
      throws AppException, InformationalException, AppRuntimeException,
      OtherDatabaseException, RecordNotFoundException, MultipleRecordException,
      RecordDeletedException, RecordChangedException, DatabaseException {

    PreparedStatement sqlStatement = null;
    ResultSet resultSet = null;
    ObjectAndBoolean objectAndBoolean = new ObjectAndBoolean();

    int versionNoDbValue = 0; // Version number read from db with sqlUpdateDtls
    int versionNoCallerValue; // Version number read from the caller
    boolean recordFound = true;
    objectAndBoolean.setAddResultToSQLQueryCache(addResultToSQLQueryCache);

    try {
      // Prepare the reread statement
      sqlStatement =
        databaseConnection.prepareStatement(getStringSQLForReRead(),
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      final PreparedStatementLogger aPreparedStatementLogger =
        new PreparedStatementLogger(getStringSQLForReRead(), getEntityName());

      traceCacheState(sqlStatement);

      // Only the where-clause fields are bound, starting at column 1, because the reread has no
      // update columns.
      setStatementFields(1, getNumberObjOneFields(),
        getInObjectFields().length, sqlStatement,
        sqlUpdateDtls, false, aPreparedStatementLogger);

      // Read the SQL
      resultSet = sqlStatement.executeQuery();

      aPreparedStatementLogger.showSQL();

      // If auditing is on, we need to get the old values so call
      // getSingletonResult() to fill out an audit struct.
      if (performsAuditing()) {
        // With auditing, the whole old row is read so it can be logged next to the new values. The
        // version is then taken from that row.
        try {
          // No not-found indicator is passed, so a missing record raises
          // RecordNotFoundException
          objectAndBoolean =
            getSingletonResult(resultSet, sqlKey, sqlUpdateDtls, null,
              addResultToSQLQueryCache);

          try {
            versionNoDbValue =
              ((Number) getVersionNumberField().get(objectAndBoolean
                .getMyObject())).intValue();
          } catch (IllegalAccessException e) {
            // getMyObject() from getSingletonResult should be an object containing the entity's version number field
            throw new AppRuntimeException(e);
          }

        } catch (RecordNotFoundException recNotFoundException) {

          recordFound = false;
        }

      } else {
        // Get version number from database
        if (resultSet.next()) {

          // Without auditing, the reread SQL is expected to select the version as its first
          // column.
          versionNoDbValue = resultSet.getInt(1);

          if (resultSet.next()) {
            throw new MultipleRecordException(this, sqlKey, sqlUpdateDtls);
          }
        } else {

          recordFound = false;
        }
      }
    } catch (SQLException s) {
      diagnoseSQLException(sqlKey, sqlUpdateDtls, s);
    } finally {
      statementCleanUp(sqlStatement, resultSet);
    }

    // raise record deleted exception
    if (!recordFound) {

      // This is raised after the finally block has closed the reread statement.
      throw new RecordDeletedException(this, sqlKey, sqlUpdateDtls);
    }

    try {
      // The caller's version field is read as an Integer, while the stored value is read through
      // Number. If the caller holds 4 and the database holds 4, the field becomes 5 and the update
      // writes 5. If the database holds 5, RecordChangedException is raised and nothing is
      // written.
      versionNoCallerValue =
        ((Integer) getVersionNumberField().get(sqlKey)).intValue();

      // If version no. from db is different, then report an exception
      if (versionNoCallerValue != versionNoDbValue) {

        throw new RecordChangedException(this, sqlKey, sqlUpdateDtls);
      }

      // increment the value and pass it back to the caller who
      // may then save back to the db
      versionNoCallerValue++;

      getVersionNumberField().set(sqlKey, versionNoCallerValue);
    } catch (IllegalAccessException e) {
      throw new AppRuntimeException(e);
    }

    // If auditing on, log event
    if (performsAuditing()) {

      // This call logs the new values, the row read before the change, and the key.
      Audit.logDataAccess(getEntityName(), getOpName(), sqlUpdateDtls,
        objectAndBoolean.getMyObject(), sqlKey, operationType());
    }

    return objectAndBoolean;
  }

  private boolean executeReadmultiCallbacks(Object[] resultObjects,
    ReadmultiOperation readmultiOperation, ResultSet resultSet, Object sqlKey,
    Object sqlUpdateDtls, boolean addResultToSQLQueryCache, long[] numberOfRows)
      throws AppException, InformationalException, AppRuntimeException,
      DatabaseException, ReadmultiMaxException {

    boolean result = addResultToSQLQueryCache;

    // Remember to increment the rowcount each time
    // a row is read, taken from result set or result objects
    int rowCount = 0;
    try {

      // set to false by the operation callback to stop processing
      boolean keepGoing = true;

      // true once at least one record has been read
      boolean rowsLeft = false;

      // pre() runs even when no rows come back.
      readmultiOperation.pre();

      // whether the rows come from the resultSet or the result objects
      boolean usingResultSet = false;

      boolean atLeastOneRecord;

      if (resultSet != null) {

        atLeastOneRecord = resultSet.next();

        usingResultSet = true;
      } else {

        atLeastOneRecord = resultObjects != null && resultObjects.length > 0;
      }

      // The first row is handled apart from the rest so that first() is called exactly once,
      // before any operation() call. An empty result calls neither.
      if (atLeastOneRecord) {
        // move record pointer / counter on

        rowCount++;

        // set the rows left while reading while it is still true
        // ie: when at least one record has been read
        rowsLeft = true;

        Object resultObject;

        if (usingResultSet) {

          ObjectAndBoolean objectAndBoolean =
            getResultObject(resultSet, result);

          result = objectAndBoolean.getAddResultToSQLQueryCache();
          resultObject = objectAndBoolean.getMyObject();
        } else {

          resultObject = resultObjects[0];
        }

        readmultiOperation.first(resultObject);
        if (readmultiOperation.filter(resultObject)) {
          keepGoing = readmultiOperation.operation(resultObject);
        }
      }

      if (rowsLeft) {

        int readMultiMax = readmultiOperation.getMaximum();
        boolean requireInformational =
          readmultiOperation.requireInformational();

        // now iterate through the rest of the results
        while (isObjectsRemaining(resultSet, rowCount, resultObjects)
          && keepGoing) {

          Object resultObject;

          if (usingResultSet) {

            // if this is an SQL query, retrieve the object value
            ObjectAndBoolean objectAndBoolean =
              getResultObject(resultSet, result);

            result = objectAndBoolean.getAddResultToSQLQueryCache();
            resultObject = objectAndBoolean.getMyObject();
          } else {

            resultObject = resultObjects[rowCount];
          }

          // rowCount counts every row read, including rows the filter rejects. In array mode it is
          // also the index of the next element, so it is incremented after the element is taken.
          rowCount++;

          if (readmultiOperation.filter(resultObject)) {

            // processing of the currently read object continues if:
            //
            // 1. informational notifications are never raised, or
            // 2. informational notifications are raised and either
            //    a. the current position is within the maximum, or
            //    b. there is no maximum i.e. zero specified (ie all records)
            if (requireInformational) {

              // Rows past the maximum are counted but never passed to operation(). With maximum
              // 100 and 101 rows, 100 are processed and rowCount ends at 101.
              if ((readMultiMax == 0) || (rowCount <= readMultiMax)) {

                keepGoing = readmultiOperation.operation(resultObject);
              } else {
                // readmultimax exceeded, stop processing
                keepGoing = false;
                continue;
              }

            } else {

              keepGoing = readmultiOperation.operation(resultObject);
            }
          }
        }
      }
      // Returning the number of rows read to the caller,
      // if they supplied a valid numOfRows argument
      if (numberOfRows != null && numberOfRows.length > 0) {
        // The count is written only when the holder has a slot.
        numberOfRows[0] = rowCount;
      }

      // if the number of records read is in excess of the maximum
      // that is prescribed then provide the callback with an
      // opportunity to respond to the occurrence - do so
      // ONLY if a maximum has been set for the readmulti
      if (rowCount > readmultiOperation.getMaximum()
        && readmultiOperation.getMaximum() != 0) {

        // flag signalling that the maximum number of records was reached

        readmultiOperation.onMaximumReached();
        // Reached only when more rows were read than a non-zero maximum allows. This also happens
        // when requireInformational is false, because then all rows are read and processed.
        Logger namedLogger =
          TraceLogger.getTraceLogger("Trace.DataAccess." + getEntityName());
        LocalisableString message =
          new LocalisableString(INFRASTRUCTURE.RUN_ID_READMULTI_MAX_LOG);

        namedLogger.warn("Trace.DataAccess." + getEntityName() + " "
          + getOpName() + " " + getComputedSQL() + "  " + message.getMessage());
      }

      readmultiOperation.post();

      if (Trace.tracingSql()) {
        Logger namedLogger =
          TraceLogger.getTraceLogger("Trace.DataAccess." + getEntityName());
        namedLogger.info(kSqlTraceHeader + kSQLTraceRows + rowCount);
      }
    } catch (InstantiationException i) {
      throw new AppRuntimeException(i);
    } catch (IllegalAccessException ie) {
      throw new AppRuntimeException(ie);
    } catch (SQLException s) {
      diagnoseSQLException(sqlKey, sqlUpdateDtls, s);
    }

    return result;
  }

  // used specifically by executereadmulticallbacks
  // this determines whether or not any Objects remain to be iterated over from either a resultSet or resultObjectArray
  private boolean isObjectsRemaining(ResultSet resultSet, int rowIndex,
    Object[] rowArray)
      throws SQLException {
    // these parameters are mutually exclusive
    if (resultSet != null) {
      // true if current resultSet row exists
      return resultSet.next();
    }
    // else if this is an array traversal rather than a resultset one
    // test with java array length to see if at end
    return rowIndex < rowArray.length;
  }

  /**
   * Builds a new instance of the result class for the current row, filling out field i from column
   * i + 1.
   */
  private ObjectAndBoolean getResultObject(ResultSet resultSet,
    boolean addResultToSQLQueryCache)
      throws InstantiationException, IllegalAccessException, SQLException {
    ObjectAndBoolean objectAndBoolean = new ObjectAndBoolean();
    objectAndBoolean.setAddResultToSQLQueryCache(addResultToSQLQueryCache);
    objectAndBoolean.setMyObject(this.getResultClass().newInstance());

    for (int i = 0; i < getOutObjectFields().length; i++) {

      FieldDescriptor fieldDescriptor = getOutObjectFields(i);

      boolean resultIsCacheable =
        fieldDescriptor.mapper.getColumn(objectAndBoolean.getMyObject(),
          fieldDescriptor.field, resultSet, i + 1);

      // The flag only ever moves from true to false. A single uncacheable column keeps the whole
      // result out of the cache.
      if (objectAndBoolean.getAddResultToSQLQueryCache()) {

        objectAndBoolean.setAddResultToSQLQueryCache(resultIsCacheable);
      }
    }

    // Diagnostic trace
    logGetResultObject(objectAndBoolean.getMyObject());
    return objectAndBoolean;
  }

  /**
   * Zero rows give a null object, with the indicator set to not found. Without an indicator, zero
   * rows raise RecordNotFoundException. A second row raises MultipleRecordException after the
   * first has been read.
   */
  private ObjectAndBoolean getSingletonResult(ResultSet resultSet,
    Object sqlKey, Object sqlUpdateDtls, NotFoundIndicator notFoundIndicator,
    boolean addResultToSQLQueryCache)
      throws AppRuntimeException, OtherDatabaseException,
      RecordNotFoundException, MultipleRecordException {

    ObjectAndBoolean objectAndBoolean = new ObjectAndBoolean();
    objectAndBoolean.setAddResultToSQLQueryCache(addResultToSQLQueryCache);
    objectAndBoolean.setMyObject(null);
    try {
      if (!resultSet.next()) {

        if (notFoundIndicator != null) {

          notFoundIndicator.setNotFound(true);

          return objectAndBoolean;
        }

        throw new RecordNotFoundException(this, sqlKey, sqlUpdateDtls);
      }

      if (notFoundIndicator != null) {

        notFoundIndicator.setNotFound(false);
      }

      objectAndBoolean =
        getResultObject(resultSet, addResultToSQLQueryCache);

      if (resultSet.next()) {

        throw new MultipleRecordException(this, sqlKey, sqlUpdateDtls);
      }
    } catch (InstantiationException i) {
      throw new AppRuntimeException(i);
    } catch (IllegalAccessException ie) {
      throw new AppRuntimeException(ie);
    } catch (SQLException s) {
      diagnoseSQLException(sqlKey, sqlUpdateDtls, s);
      throw new OtherDatabaseException(s, this, sqlKey, sqlUpdateDtls);
    }
    return objectAndBoolean;
  }

  // setStatementFields is generic, and can exclude primary keys.
  // NOTE, the field code bracketing are 1-based and the parameterization is
  // 0-based.
  private void setStatementFields(int startingColNo, int startingFieldNo,
    int endingFieldNo, PreparedStatement sqlStatement, Object inputStruct,
    boolean ignorePrimaryKeyFields,
    PreparedStatementLogger preparedStatementLogger)
      throws SQLException, AppRuntimeException {

    // If no fields specified, then no fields will be set...
    // No need for error, exception, trace etc on this.

    int columnNumber = startingColNo;
    try {
      // A null struct binds nothing, and no column is consumed.
      if (inputStruct == null) {
        return;
      }

      // Field indices are 0-based and half-open, from startingFieldNo up to but not including
      // endingFieldNo. Columns are 1-based and advance only for bound fields. For fields 0 to 2
      // with field 1 excluded, columns 1 and 2 are used.
      for (int i = startingFieldNo; i < endingFieldNo; i++) {

        Field f = getInObjectFields(i).field;

        // Don't set primary keys if not impacted
        if (ignorePrimaryKeyFields
          && getExcludedPrimaryKeyFields().contains(f.getName())) {
          // An excluded primary key consumes no column, so later fields shift left by one.
          continue;
        }

        // Set the field value into the column in the SQL
        Object member = f.get(inputStruct);

        getInObjectFields(i).mapper.setColumn(sqlStatement, columnNumber,
          member);

        preparedStatementLogger.saveQueryParamValue(columnNumber, member);

        columnNumber++;
      }
    } catch (IllegalAccessException ia) {

      throw new AppRuntimeException(ia);
    }
  }

  /**
   * The first argument supplies the field list. Every public field it has must exist in the second
   * argument with an equal value. For example, key {id=5} with details {id=5, name} gives true,
   * and details {id=6, name} gives false.
   */
  private boolean canExcludePrimaryKeyUpdate(Object keyStruct,
    Object updateDtlsStruct) {

    if (keyStruct == null || updateDtlsStruct == null) {

      return false;
    }

    Class<?> keyClass = keyStruct.getClass();
    Class<?> dtlsClass = updateDtlsStruct.getClass();

    Field[] farr = keyClass.getFields();

    boolean returnValue = true;

    for (int i = 0; i < farr.length; i++) {

      try {
        Field keyField = farr[i];
        /*
         * key fields always exist in details structs therefore this may catch
         * no such field exception and set returnValue to false.
         */
        Field dtlsField = dtlsClass.getField(keyField.getName());

        Object keyMember = null;
        Object detailsMember = null;

        keyMember = keyField.get(keyStruct);
        detailsMember = dtlsField.get(updateDtlsStruct);

        if (!keyMember.equals(detailsMember)) {
          returnValue = false;
        }

      } catch (IllegalAccessException ia) {
        returnValue = false;
      } catch (NoSuchFieldException nse) {
        // field doesn't exist
        returnValue = false;
      }
    }

    // Special case when primary key only...
    if (returnValue
      && (keyClass.getFields().length == dtlsClass.getFields().length)) {

      // When both structs have the same number of fields, the details hold nothing beyond the key.
      // The full SQL is then used instead of the alternate one.
      returnValue = false;
    }

    return returnValue;
  }

  private void logGetResultObject(Object resultObject) {
    if (Trace.tracingSqlArgs()) {
      Logger namedLogger =
        TraceLogger.getTraceLogger("Trace.DataAccess." + getEntityName());
      namedLogger.debug(Trace.objectAsTraceString(resultObject));
    } // End trace
  }

  private void addResultsOfSingletonReadToSingleQueryCache(Object keyStruct,
    Object resultsToBeCached) {
    // get the query
    String sql = getComputedSQL();

    // send it to the cache controller to be stored
    TransactionInfo
      .getSQLQueryCacheSingle()
      .cache(sql,
        this.getResultClass(),
        getParameterValues(keyStruct),
        resultsToBeCached);
  }

  private void addResultsOfMultiReadToMultiQueryCache(Object keyStruct,
    Object[] resultsToBeCached) {
    // get the query
    String sql = getComputedSQL();

    // send it to the cache controller to be stored
    TransactionInfo
      .getSQLQueryCacheMulti()
      .cache(sql,
        this.getResultClass(),
        getParameterValues(keyStruct),
        resultsToBeCached);
  }

  /**
   * An ns stereotype clears both caches entirely. Otherwise only entries tagged with the table
   * parsed from the SQL are invalidated. If no table can be parsed, nothing is invalidated.
   */
  private void checkSQLStatementExecutedAffectsQueryCache() {

    // return immediately if sql query cache is not enabled
    if (!SQLQueryCacheUtil.isSQLQueryCacheEnabled()) {
      return;
    }

    if (isNsStereotype()) {
      // clear both caches

      TransactionInfo.getSQLQueryCacheSingle().clear();
      TransactionInfo.getSQLQueryCacheMulti().clear();
    } else {
      String sql = getComputedSQL();

      // need to run parse on the sql statement to extract the
      // name of the table that the current sql statement is operating on
      String affectedTable =
        SQLQueryCacheUtil.extractTableFromSQLStatement(sql);

      // no table could be extracted from the statement
      if (affectedTable == null) {
        return;
      }
      // send the table to the cache controller so any tag's with the same string are invalidated
      TransactionInfo.getSQLQueryCacheSingle().sqlStatementExecuted(
        affectedTable);
      TransactionInfo.getSQLQueryCacheMulti().sqlStatementExecuted(
        affectedTable);
    }
  }

  private ObjectAndBoolean retrieveResultsFromCache(
    ReadmultiOperation<?> readmultiOperation, Object keyStruct,
    boolean addResultToSQLQueryCache, long[] numberOfRowsReturnedHolder)
      throws AppException, InformationalException {

    // get the query from DAC object
    String sql = getComputedSQL();

    ObjectAndBoolean objectAndBoolean = new ObjectAndBoolean();

    objectAndBoolean.setAddResultToSQLQueryCache(addResultToSQLQueryCache);
    objectAndBoolean.setMyObject(null);

    if (isSingleton()) {
      // read in the single object from the cache, the key will be class name, sql statement, and the parameters of the query
      objectAndBoolean.setMyObject(TransactionInfo.getSQLQueryCacheSingle()
        .getResult(sql, this.getResultClass(), getParameterValues(keyStruct)));
      if (objectAndBoolean.getMyObject() != null) {

        logGetResultObject(objectAndBoolean.getMyObject());
        // The number of rows read should reflect the number of rows read even if they were read
        // from cache.

        // a single read will always have a row count of 1.
        if (numberOfRowsReturnedHolder != null
          && numberOfRowsReturnedHolder.length > 0) {
          numberOfRowsReturnedHolder[0] = 1;
        }
        // we have found a result from the query cache return the final result to the caller..
        return objectAndBoolean;
      }
    } else {
      // multi read in the object from the cache
      Object[] result =
        TransactionInfo.getSQLQueryCacheMulti().cached(sql,
          this.getResultClass(), getParameterValues(keyStruct));
      // Readmulti callbacks run here against deep clones, so cached entries must implement
      // DeepCloneable.
      if (result != null) {
        // deep clone each object so that mutations by the consumer
        // are not reflected back to the cached objects
        Object[] resultObjectsCloned = new Object[result.length];
        for (int i = 0; i < result.length; i++) {

          resultObjectsCloned[i] =
            ((DeepCloneable) result[i]).deepClone();

          logGetResultObject(resultObjectsCloned[i]);
        }

        // Handles callbacks for readmulti and also other methods
        objectAndBoolean.setAddResultToSQLQueryCache(executeReadmultiCallbacks(
          resultObjectsCloned, readmultiOperation, null, null, null,
          addResultToSQLQueryCache, numberOfRowsReturnedHolder));

        // A non-null myObject is what tells execute() there was a cache hit. A cached empty result
        // therefore returns an empty array rather than null, and a non-empty one returns its first
        // element.
        if (result.length != 0) {
          // we have found a result from the query cache return the final result to the caller..
          objectAndBoolean.setMyObject(result[0]);
          return objectAndBoolean;
        }

        // we have found a result relating to a zero row returned query from the query cache,
        // return the final result to the caller.
        objectAndBoolean.setMyObject(new Object[0]);
        return objectAndBoolean;
      }
    }

    // we haven't found a result from the cache, return a null value

    return objectAndBoolean;

  }

  /**
   * Non-queries and reads that allow updates are never cached.
   */
  private boolean isCacheable(boolean allowUpdates,
    boolean addResultToSQLQueryCache) {
    // Only read-only queries whose results are allowed to be cached can be cached
    if (!allowUpdates && isQuery()) {
      if (!addResultToSQLQueryCache) {
        return false;
      } else {
        // even if it is allowable result by default to cached, the query cache might be disabled.
        return SQLQueryCacheUtil.isSQLQueryCacheEnabled();
      }
    }

    return false;
  }

  /**
   * This is the cache key for the current query. There is one slot per key field, in field order,
   * and null values stay as null slots. A null struct gives null.
   */
  private Object[] getParameterValues(Object keyStruct) {

    // no parameter set to pass values in

    if (keyStruct == null) {
      return null;
    }

    int startingFieldNumber = 0;
    int endingFieldNumber = getNumberObjOneFields();

    Object[] parameterValues = new Object[endingFieldNumber - startingFieldNumber];

    for (int i = 0; i < endingFieldNumber; i++) {

      Object currentParameterValue = null;

      try {

        currentParameterValue = getInObjectFields(i).field.get(keyStruct);
      } catch (IllegalArgumentException iae) {

        throw new AppRuntimeException(iae);
      } catch (IllegalAccessException iace) {

        throw new AppRuntimeException(iace);
      }

      // null parameter values are left unset; the values keep the order
      // of the key fields
      if (currentParameterValue != null) {

        parameterValues[i] = currentParameterValue;
      }
    }

    return parameterValues;
  }

  /**
   * This carries the prepared statement with its logger, whether the alternate SQL was chosen
   * (default false), and the running cache flag back to the caller.
   */
  static class PreparedStatementAndBoolean {

    private PreparedStatementStatementLogger preparedStatementAndLogger;
    private boolean requireAlternateSQL;
    private boolean addResultToSQLQueryCache;

    /**
     * @return the preparedStatementAndLogger
     */
    public PreparedStatementStatementLogger getPreparedStatementAndLogger() {

      return this.preparedStatementAndLogger;
    }

    /**
     * @return the requireAlternateSQL
     */
    public boolean getRequireAlternateSQL() {

      return this.requireAlternateSQL;
    }

    /**
     * @param preparedStatementAndLogger
     *        the preparedStatementAndLogger to set
     */
    public void setPreparedStatementAndLogger(
      PreparedStatementStatementLogger preparedStatementAndLogger) {

      this.preparedStatementAndLogger = preparedStatementAndLogger;
    }

    /**
     * @param requireAlternateSQL
     *        the requireAlternateSQL to set
     */
    public void setRequireAlternateSQL(boolean requireAlternateSQL) {

      this.requireAlternateSQL = requireAlternateSQL;
    }

    /**
     * @param addResultToSQLQueryCache
     *        the addResultToSQLQueryCache to set
     */
    public void setAddResultToSQLQueryCache(boolean addResultToSQLQueryCache) {

      this.addResultToSQLQueryCache = addResultToSQLQueryCache;
    }

    /**
     * @return the addResultToSQLQueryCache
     */
    public boolean getAddResultToSQLQueryCache() {

      return this.addResultToSQLQueryCache;
    }

  }

  /**
   * A single result paired with the running flag that says whether it may be cached.
   */
  private static class ObjectAndBoolean {

    private Object myObject;
    private boolean addResultToSQLQueryCache;

    ObjectAndBoolean() {

      // default constructor
    }

    /**
     * @return the myObject
     */
    public Object getMyObject() {

      return this.myObject;
    }

    /**
     * @return the addResultToSQLQueryCache
     */
    public boolean getAddResultToSQLQueryCache() {

      return this.addResultToSQLQueryCache;
    }

    /**
     * @param aObject
     *        the myObject to set
     */
    public void setMyObject(Object aObject) {

      this.myObject = aObject;
    }

    /**
     * @param addResultToSQLQueryCache
     *        the addResultToSQLQueryCache to set
     */
    public void setAddResultToSQLQueryCache(boolean addResultToSQLQueryCache) {

      this.addResultToSQLQueryCache = addResultToSQLQueryCache;
    }

  }

  /**
   * An array of results paired with the running cache flag. The array stays null when reading
   * fails.
   */
  private static class ObjectArrayAndBoolean {

    private Object[] myObjectArray;
    private boolean addResultToSQLQueryCache;

    ObjectArrayAndBoolean() {

      // default constructor
    }

    /**
     * @return the myObjectArray
     */
    public Object[] getMyObjectArray() {

      return this.myObjectArray;
    }

    /**
     * @return the addResultToSQLQueryCache
     */
    public boolean getAddResultToSQLQueryCache() {

      return this.addResultToSQLQueryCache;
    }

    /**
     * @param aObjectArray
     *        the myObjectArray to set
     */
    public void setMyObjectArray(Object[] aObjectArray) {

      this.myObjectArray = aObjectArray;
    }

    /**
     * @param addResultToSQLQueryCache
     *        the addResultToSQLQueryCache to set
     */
    public void setAddResultToSQLQueryCache(boolean addResultToSQLQueryCache) {

      this.addResultToSQLQueryCache = addResultToSQLQueryCache;
    }

  }

}
