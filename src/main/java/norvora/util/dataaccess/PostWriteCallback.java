package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Callback interface for post processing functions to be invoked from the
 * <code>dataAccess</code> package for create, modify and delete entity
 * operations.
 */
public interface PostWriteCallback {

  /**
   * Method to allow post processing of an entity change to the database.
   * 
   * The method takes place within the same transaction as entity write
   * operation.
   * 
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
    postWrite()
      throws AppException, InformationalException;
}
