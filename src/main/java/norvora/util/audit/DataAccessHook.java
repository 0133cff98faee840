package norvora.util.audit;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * A hook class which is called by the audit call before the audit is committed.
 * This will allow developers to call their own businesslogic if required.
 *
 */
public interface DataAccessHook {

  // ___________________________________________________________________________
  /**
   * Called before a data access call is audited.
   *
   * @param tableName Database table being accessed.
   * @param programName Name of the operation taking place.
   * @param keyObject Any objects which constitute elements of a key for the
   *          object being changed.
   * @param beforeObject contents of table before op, null if non-relevant.
   * @param afterObject contents of table after op, null if non-relevant.
   * @param operationType Operation being performed, one of
   *          AuditLogInterface.OperationType.kCreate,
   *          AuditLogInterface.OperationType.kRead,
   *          AuditLogInterface.OperationType.kUpdate,
   *          AuditLogInterface.OperationType.kDelete.
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  void preDataAccess(final String tableName, final String programName,
      final Object keyObject, final Object beforeObject,
      final Object afterObject,
      final AuditLogInterface.OperationType operationType)
      throws AppException, InformationalException;
}
