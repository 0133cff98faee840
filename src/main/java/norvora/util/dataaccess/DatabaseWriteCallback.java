package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Interface to define a set of callback methods invoked by the DataAccess
 * implementation classes as part of the Create, Modify and Delete entity
 * operations.
 * 
 * Implementation classes are registered via the external configuration
 * feature by setting a value for the
 * <code>norvora.custom.dataaccess.databasewritecallback</code> property.
 */
public interface DatabaseWriteCallback {

  /**
   * Method invoked passing in the key and DTLs before the entities are written
   * to the database for create, modify and delete operations.
   * 
   * The method takes place within the same transaction as entity write
   * operation.
   * 
   * @param keyStruct
   * The Entity Key structure
   * @param dtlsStruct
   * The Entity DTLs structure
   * @param stereotype
   * The IEF stereotype
   * @param tableName
   * The name of the database table
   * @param operationName
   * The DataAccess operation name (e.g.
   * <code>create<code>).
   * @return a callback class <code>PostWriteCallback</code> associated with
   * the entity object
   * @throws AppException
   * Any exceptions thrown here will allow the write transaction to
   * rollback. All Application exceptions from the write transaction will
   * be propagated through the callback stack to the caller.
   * @throws InformationalException
   * Any exceptions thrown here will allow the write transaction to
   * rollback. All Informational exceptions from the write transaction will
   * be propagated through the callback stack to the caller.
   */
  public PostWriteCallback
    preWrite(Object keyStruct, Object dtlsStruct, String stereotype,
      String tableName, String operationName)
      throws AppException, InformationalException;

  /**
   * Method to allow post processing of an entity change to the database.
   * 
   * The method takes place within the same transaction as entity write
   * operation.
   * 
   * @param keyStruct
   * The Entity Key structure
   * @param dtlsStruct
   * The Entity DTLs structure
   * @param stereotype
   * The ief stereotype
   * @param tableName
   * The name of the database table
   * @param operationName
   * The DataAccess operation name (e.g.
   * <code>create<code>).
   * @throws AppException
   * Any exceptions thrown here will allow the write transaction to
   * rollback. All Application exceptions from the write transaction will
   * be propagated through the callback stack to the caller.
   * @throws InformationalException
   * Any exceptions thrown here will allow the write transaction to
   * rollback. All Informational exceptions from the write transaction will
   * be propagated through the callback stack to the caller.
   */
  public void
    postWrite(Object keyStruct, Object dtlsStruct, String stereotype,
      String tableName, String operationName)
      throws AppException, InformationalException;
}
