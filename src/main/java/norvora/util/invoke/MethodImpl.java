package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.OnlineMethod;

/**
 * Implementation of the server's <code>Method</code> interface.
 * Used by the <code>Method</code> local object.
 * 
 * 
 */
public class MethodImpl implements Method {
  
  /** The implementation wrapper containing the common logic */
  private final OnlineMethod impl = new OnlineMethod();
  
  /**
   * Constructor - deliberately left blank since no implementation-specific
   * initialisation is required.
   */
  public MethodImpl() {    
  }

  /**
   * Invoke a named online business process <code>BPO</code> method in the
   * default locale.
   * 
   * @param methodName
   *          Key into the system business processes map
   * @param arguments
   *          Arguments: always an array of arguments.
   * 
   * @return The response object.
   * 
   * @throws SvrRemoteException
   */
  public Object invoke(final String methodName, final Object[] arguments)
    throws SvrRemoteException {
  
    // Locale, custom user id and deferred user name are all null here, and the call goes through
    // the five-argument overload.
    return this.invoke(null, methodName, arguments, null, null);
  }
  
  /**
   * Invokes a BPO method on the server of the specified name in the default
   * locale.
   * 
   * @param methodName
   *        The name of the method to invoke.
   * @param arguments
   *        The method's arguments.
   * @param customUserId The custom user id for the call.
   * @param deferredUserName The deferred user name for the call.
   * 
   * @return The response object.
   * 
   * @throws SvrRemoteException The method call has failed.
   */
  @Override
  public Object invoke(final String methodName, final Object[] arguments, 
      final String customUserId, final String deferredUserName)
  throws SvrRemoteException {

    // Only the locale is defaulted to null, and the user ids are passed on unchanged. Every
    // overload in this class runs the online logic, since there is no deferred path here.
    return this.invoke(null, methodName, arguments, customUserId,
        deferredUserName);
  }
  
  /**
   * Invokes a BPO business process object method in the context of the
   * specified locale.
   *
   * @param locale
   *            the locale
   * @param methodName
   *            the method name (format: <code>BPOName:MethodName</code>)
   * @param arguments
   *            the arguments
   * @return the response object
   * @throws SvrRemoteException
   *             if an error occurs on the server when trying to invoke the
   *             method or if a non-application exception is raised during
   *             the method invocation
   */
  public Object invoke(final String locale, final String methodName,
      final Object[] arguments) throws SvrRemoteException {
    
    // This uses the three-argument rmiInvoke, not the five-argument path the other overloads use,
    // so no user ids are passed.
    return impl.rmiInvoke(locale, methodName, arguments);
  }
  
  /**
   * Invokes a BPO business process object method in the context of the
   * specified locale.
   * 
   * @param locale The name of the locale to use.
   * @param methodName The name of the BPO method to invoke.
   * @param arguments The method's arguments.
   * @param customUserId The custom user id for the call.
   * @param deferredUserName The deferred user name for the call.
   * 
   * @return The response object.
   * 
   * @throws SvrRemoteException The method call has failed.
   */
  public Object invoke(final String locale, final String methodName, 
      final Object[] arguments, final String customUserId, 
      final String deferredUserName) throws SvrRemoteException {

    // Unlike the matching overload in RMIMethodImpl, this one forwards customUserId as well as
    // deferredUserName. Both go through the online logic, not the deferred logic.
    return impl.rmiInvoke(locale, methodName, arguments, customUserId, 
        deferredUserName);
  }
  
}
