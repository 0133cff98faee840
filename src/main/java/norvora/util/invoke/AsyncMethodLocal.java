package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;

import javax.ejb.Local;

/**
 * The local view of the asynchronous method bean ("AsyncMethod"). Arguments
 * and result pass serialized, so that caller and bean share no objects.
 */
@Local
public interface AsyncMethodLocal {

  /**
   * Invokes a business method.
   *
   * @param locale The program locale, or null for the default.
   * @param methodName The fully qualified business method name.
   * @param arguments The serialized arguments (null for a null argument).
   * @param customUserId The user identifier of the user being impersonated.
   * @param deferredUserName The user name of the user that requested the
   * operation.
   * @return The serialized result, or null for a null result.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  byte[] invokeLocal(String locale, String methodName, byte[][] arguments,
    String customUserId, String deferredUserName) throws SvrRemoteException;
}
