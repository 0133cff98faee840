package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;

/**
 * Callers get a count only on success; InformationalException and AppRuntimeException can also
 * escape alongside AppException.
 */
public interface DBtoJMSInterface {

  /**
   * Triggers process of transferring records to JMS.
   * @return the number of records transferred.
   * @throws AppException if the transfer fails.
   *
   */
  long triggerTransfer() throws AppException,
    InformationalException, AppRuntimeException;
}
