package norvora.util.security;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.type.StringList;

/** 
 * <p>This class is used to determine whether a user is authorised for a SID.</p>
 */
public final class Authorisation {

  /**
   * Holds only static delegates to NorvoraSecurity; never instantiated.
   */
  private Authorisation() {

  }

  // ___________________________________________________________________________
  /**
   * <p>This function is used to read the SIDs of a given type.</p>
   *
   * @param sidType String to identify the type for the SID(s) you
   * want to read.
   *
   * @return A StringList containing the list of SIDs.
   *
   * @throws InformationalException
   * @throws AppException General exception thrown by the system.
   */
  public static StringList getSecurityNamesByType(String sidType)
      throws AppException, InformationalException {

    // Passed straight through; no authorisation check is made before listing SIDs.
    return NorvoraSecurity.getSecurityNamesByType(sidType);
  }

  // ___________________________________________________________________________
  /**
   * This function is used to determine if a SID is authorised or not.
   *
   * @param aSid SID to be found in the list of SIDs.
   * @param userName User Name that is associated to the SID
   *
   * @return true or false, depending if the SID is authorised or not.
   *
   * @throws AppRuntimeException If there is an error building the list
   * @throws AppException
   * @throws InformationalException
   *
   * @see NorvoraSecurity#authoriseSID(String,String, boolean)
   */
  public static boolean isSIDAuthorised(String aSid, String userName)
      throws AppRuntimeException, AppException, InformationalException {
    // Failures are logged by default.
    return isSIDAuthorised(aSid, userName, true);
  }

  /**
   * This function is used to determine if a SID is authorised or not.
   *
   * @param aSid SID to be found in the list of SIDs.
   * @param userName User Name that is associated to the SID
   * @param logFailures whether to log authorisation failures
   *
   * @return true or false, depending if the SID is authorised or not.
   *
   * @throws AppRuntimeException If there is an error building the list
   * @throws AppException
   * @throws InformationalException
   *
   * @see NorvoraSecurity#authoriseSID(String, String, boolean)
   */
  public static boolean isSIDAuthorised(String aSid, String userName,
      boolean logFailures)
      throws AppRuntimeException, AppException, InformationalException {

    // The parameter order here is SID first, then user. NorvoraSecurity returns true for every SID
    // when authorisation is disabled.
    return NorvoraSecurity.authoriseSID(aSid, userName, logFailures);
  }
}
