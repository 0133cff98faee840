package norvora.util.ctm.bom;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

import java.util.Set;

/**
 * Encapsulates the security identifiers for reading and writing a business
 * object. This interface can be implemented, if defining custom security for
 * the model.
 */
public interface SecurityBOM extends BusinessObjectModule {

  /**
   * Retrieves the security criteria for a given business object in order to
   * allow reading.
   * <p>
   * In general a business object identifier may not be persisted in the system
   * (e.g. if it has not been added yet to the system)
   * <p>
   * If non-null the security identifier for a business object is used to filter
   * the requested business object before returning to the client.
   * <p>
   * Therefore if a client wants to read a business object the client will have
   * to supply a security identifier that matches the criteria specified here if
   * the client is allowed to read the business object.
   * <p>
   * An exception will be thrown if the business object is not found in the
   * system OR if the SecurityIdentifier specified by the client does not match
   * the criteria configured here. The client will not be able to distinguish
   * between the cases.
   * <p>
   * A value of null is allowed - in this case a client read call will not be
   * required to specify a SecurityIdentifier to read the business object.
   * <p>
   * Implementations will overide the method to ensure that specific business
   * object model security is applied
   * 
   * @return security identifier for reading this business object type or in a
   *         specific state. Maybe null.
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  public Set<String> getReadSecurityIdentifier()
    throws AppException, InformationalException;

  /**
   * Retrieves the security criteria for a given business object in order to
   * allow a write operation (create, upsert. delete or restore).
   * <p>
   * In general a business object identifier may not be persisted in the system
   * (e.g. if it has not been added yet to the system)
   * <p>
   * If non-null the securityidentifier for a business object is used to filter
   * the object after it has been written.
   * <p>
   * Therefore if a client wants to write a business object the client will have
   * to supply a security identifier that matches the criteria specified here if
   * the client is allowed to write the business object.
   * <p>
   * If the client can't write the business object OR does not pass a security
   * identifier that matches the criteria that would be created by calling this
   * method a security exception will be thrown.
   * <p>
   * A value of null is allowed however clients of this code will need to be
   * aware that in this case a client write call is <b>not required</b> to
   * specify a SecurityIdentifier to write the business object.
   * <p>
   * If this value is null being returned the client doing the upsert will not
   * be required to pass that security identifier when saving the business
   * object.
   * 
   * @return security identifier for writing this business object type or in a
   *         specific state. Maybe null.
   * @throws AppException
   *           Generic application exception.
   * @throws InformationalException
   *           Exception informing of external error.
   */
  public Set<String> getWriteSecurityIdentifier()
    throws AppException, InformationalException;

}
