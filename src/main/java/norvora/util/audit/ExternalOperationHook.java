package norvora.util.audit;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Interface allowing for custom hooks to be integrated into the finalized
 * auditable calls.
 *
 */
public interface ExternalOperationHook {

  // ___________________________________________________________________________
  /**
   * pre write operation.
   *
   * @param entityList an list of objects to be written to the audit log.
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  public void preOperation(final Object[] entityList) throws AppException,
      InformationalException;
}
