package norvora.util.internal;

import norvora.util.exception.SvrRemoteException;
import norvora.util.transaction.TransactionInfo;

/**
 * All beans that implement online behaviour derive from this class so that
 * the correct behaviour throughout the primary class hierarchy is inherited.
 * The client may directly invoke an instance of this class using one of the
 * specialized rmiInvoke methods.
 */
public class OnlineMethod extends NorvoraSessionBean {

  /**
   * @return Only <code>kOnline</code> is implemented by this class.
   */
  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    return TransactionInfo.TransactionType.kOnline;
  }

  /**
   * @see #rmiInvoke(String, String, Object[], String, String)
   *
   * @param strName The method to invoke.
   * @param arguments The arguments to the method.
   * @param customUserID The user identifier of the user being impersonated.
   * @param deferredUserName The user name of the user that requested the
   * operation, if deferred.
   * @return The return value of the method.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  public Object rmiInvoke(final String strName, final Object[] arguments,
    final String customUserID, final String deferredUserName)
    throws SvrRemoteException {

    return rmiInvoke(null, strName, arguments, customUserID, deferredUserName);
  }

  /**
   * The main client access invocation mechanism for online processing.
   *
   * @param strLocale The program locale specification.
   * @param strName The method to invoke.
   * @param arguments The arguments to the method, each argument must be a
   * valid Java object.
   * @param customUserID The user identifier of the user being impersonated.
   * @param deferredUserName The user name of the user that requested the
   * operation, if deferred.
   * @return The return value of the method.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  public Object rmiInvoke(final String strLocale, final String strName,
    final Object[] arguments, final String customUserID,
    final String deferredUserName)
    throws SvrRemoteException {

    return super.invoke(strLocale, strName, arguments, customUserID,
      deferredUserName);
  }

  /**
   * @see #rmiInvoke(String, String, Object[], String, String)
   *
   * @param strLocale The program locale specification.
   * @param strName The method to invoke.
   * @param arguments The arguments to the method.
   * @return The return value of the method.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  public Object rmiInvoke(final String strLocale, final String strName,
    final Object[] arguments)
    throws SvrRemoteException {

    return super.invoke(strLocale, strName, arguments);
  }
}
