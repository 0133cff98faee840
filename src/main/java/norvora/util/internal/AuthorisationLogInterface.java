package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Logs authorisation failures.
 */
public interface AuthorisationLogInterface {

  /**
   * Log the access of a record that the user does not have the authority
   * to access.
   *
   * @param operation
   *          The type of access being requested.
   * @param details
   *          The details of the record being accessed.
   *
   * @throws AppException
   * @throws InformationalException
   */
  public void logFailure(String operation, String details)
      throws AppException, InformationalException;

}
