package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * 
 * Function may used to perform cleanup action if the SecurityCache class fails
 * to load all the necessary security information.
 * 
 */
public interface SecurityCacheFailureCallback {

  /**
   * 
   * Method contains the code to be used to clean or other actions when the
   * SecurityCache class fails to load the security information.
   * 
   * 
   */
  public void onLoadFailure(Exception e) throws AppException,
    InformationalException;

}
