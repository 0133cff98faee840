package norvora.util.internal;

import norvora.util.exception.SvrRemoteException;
import norvora.util.transaction.TransactionInfo;

/**
 * All beans that implement deferred behaviour derive from this class so that
 * the correct behaviour throughout the primary class hierarchy is inherited.
 * The client may directly invoke an instance of this class using one of the
 * specialized rmiInvoke methods.
 *
 */
public class DeferredMethod extends NorvoraSessionBean {

  /**
   * @return Only <code>kDeferred</code> is implemented by this class.
   */
  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    // Because this is always kDeferred, the parent's invoke stores the deferred user name as the
    // facade scope object "DeferredUserName" for every call through this bean.
    return TransactionInfo.TransactionType.kDeferred;
  }

  /**
   * @see #rmiInvoke(String, String, Object[], String, String)
   *
   * @param strName The method to invoke.
   * @param arguments The arguments to the method.
   * @return The return value of the method.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  public Object rmiInvoke(final String strName, final Object[] arguments)
    throws SvrRemoteException {

    // -- allow this bean method to be overloaded by the caller and still invoke
    // up into its parent method
    return rmiInvoke(null, strName, arguments, null, null);
  }

  /**
   * @see #rmiInvoke(String, String, Object[], String, String)
   *
   * @param strName The method to invoke.
   * @param arguments The arguments to the method.
   * @param customUserID The user identifier of the user being impersonated.
   * @param deferredUserName The user name of the user that requested the
   * operation.
   * @return The return value of the method.
   * @throws SvrRemoteException A serialised system or application exception.
   */
  public Object rmiInvoke(final String strName, final Object[] arguments,
    final String customUserID, final String deferredUserName)
    throws SvrRemoteException {

    // The locale is null here, so this overload differs from the locale-taking one only in that
    // the locale is not supplied.
    return rmiInvoke(null, strName, arguments, customUserID, deferredUserName);
  }

  /**
   * The main client access invocation mechanism for deferred processing. Each
   * method call invoked by the client is routed through this method. There are
   * several method calls available in this class that bypass including this
   * user parameter argument.
   *
   * @param strLocale The program locale specification
   * @param strName The method to invoke.
   * @param arguments The arguments to the method, each argument must be a
   * valid Java object.
   * @param customUserID Not passed on; the call runs without a custom user
   * identifier.
   * @param deferredUserName If this is a deferred process invocation, this is
   * the user name of the user that requested the operation.
   *
   * @return The return value of the method. All return values are valid Java
   * objects.
   *
   * @throws SvrRemoteException A serialised system or application exception.
   *
   */
  public Object rmiInvoke(final String strLocale, final String strName,
    final Object[] arguments, final String customUserID,
    final String deferredUserName)
    throws SvrRemoteException {

    // Null replaces customUserID, so setCustomUserID receives null for every call through this
    // overload and the two that delegate to it.
    return super.invoke(strLocale, strName, arguments, null, deferredUserName);
  }

  /**
   * @see #rmiInvoke(String, String, Object[], String, String)
   */
  public Object rmiInvoke(final String strLocale, final String strName,
    final Object[] arguments)
    throws SvrRemoteException {

    // -- allow this bean method to be overloaded by the caller and still invoke
    // up into its parent method
    return super.invoke(strLocale, strName, arguments);
  }

}
