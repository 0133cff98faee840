package norvora.util.ctm.bom;

import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Implemented by Business Object Modules that decide whether the current user may read or modify a
 * given Business Object. Read and write are separate checks, so an implementation answers each
 * independently. Both may throw instead of returning false when the check itself cannot be
 * completed.
 */
public interface AuthorisationBOM extends BusinessObjectModule {

  /**
   * Check if the user is authorized to view the BO details.
   *
   * @param businessObjectIdentifier
   *          Uniquely Identifies a Business Object.
   * @return If the user is authorized, returns true
   *         otherwise returns false.
   * @throws AppException
   *           If there is any problem during authorization of BO for assigned user, then an AppException is thrown.
   * @throws InformationalException
   *           If there is any problem during authorization of BO for assigned user, then an InformationalException is thrown.
   */
  boolean isUserAuthorizedToRead(
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException;

  /**
   * Check if the user is authorized to modify the BO details.
   *
   * @param businessObjectIdentifier
   *          Uniquely Identifies a Business Object.
   * @return If the user is authorized, returns true
   *         otherwise returns false.
   * @throws AppException
   *           If there is any problem during authorization of BO for assigned user, then an AppException is thrown.
   * @throws InformationalException
   *           If there is any problem during authorization of BO for assigned user, then an InformationalException is thrown.
   */
  boolean isUserAuthorizedToWrite(
    BusinessObjectIdentifier businessObjectIdentifier)
    throws AppException, InformationalException;

}
