package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.DeferredMethod;
import norvora.util.internal.OnlineMethod;
import norvora.util.internal.perfinf.ejb.PerfInfInit;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Implementation of the server's <code>RMIMethod</code> interface. Used by the
 * <code>RMIMethod</code> remote object.
 * 
 * 
 */
public class RMIMethodImpl extends PortableRemoteObject
  implements RMIMethod {

  /** The implementation wrapper containing the online logic */
  private final OnlineMethod impl = new OnlineMethod();
  
  /** The implementation wrapper containing the deferred logic */
  private final DeferredMethod defrImpl = new DeferredMethod(); 
  
  /**
   * Constructor initializes all the required resources.
   * 
   * @throws RemoteException
   */
  public RMIMethodImpl() throws RemoteException {

    /*
     * If necessary, initialise the singleton used for exchanging messages
     * with the performance information engine.
     */
    PerfInfInit.get().initIfNeeded();
  }

  /**
   * Invokes a BPO business process object method in the context of the system
   * locale.
   * 
   * @param methodName
   *          the method name (format: <code>BPOName:MethodName</code>)
   * @param arguments
   *          the arguments
   * @return the response object
   * @throws SvrRemoteException
   *           if an error occurs on the server when trying to invoke the method
   *           or if a non-application exception is raised during the method
   *           invocation
   */
  public Object invoke(final String methodName,
    final Object[] arguments) throws SvrRemoteException,
    RemoteException {
  
    // No locale is given, so this uses the four-argument rmiInvoke with both user ids null. Unlike
    // the four-argument invoke, which routes to the deferred logic, this stays on the online path.
    return impl.rmiInvoke(methodName, arguments, null, null);
  }
  
  /**
   * Invokes the BPO method on the server of the specified name using the
   * deferred logic.
   * 
   * @param methodName The name of the BPO method to call.
   * @param arguments An array of arguments.
   * @param customUserId The custom user id for the call.
   * @param deferredUserName The deferred user name for the call.
   * 
   * @throws SvrRemoteException An exception occured on the server as a result
   * of the method call.
   * 
   * @return The result of making the server method call.
   */
  @Override
  public Object invoke(final String methodName,
    final Object[] arguments, final String customUserId,
    final String deferredUserName) 
                       throws SvrRemoteException, RemoteException {

    // pass through to deferred logic
    return defrImpl.rmiInvoke(methodName, arguments, customUserId,
        deferredUserName);
  }
  
  /**
   * Invokes a BPO business process object method in the context of the
   * specified locale.
   * 
   * @param locale the locale
   * @param methodName the method name (format: <code>BPOName:MethodName</code>)
   * @param arguments the arguments
   * @return the response object
   * @throws SvrRemoteException if an error occurs on the server when trying to
   *           invoke the method
   */
  public Object invoke(final String locale, final String methodName,
    final Object[] arguments) throws SvrRemoteException,
    RemoteException {

    // This uses the online logic with the given locale, and both user ids are null.
    return impl.rmiInvoke(locale, methodName, arguments, null, null);
  }
  
  /**
   * Invokes a BPO business process object method in the context of the
   * specified locale. The custom user id is not passed on.
   * 
   * @param locale The name of the locale to use.
   * @param methodName The name of the BPO method to invoke on the server.
   * @param arguments The array of arguments to the BPO method.
   * @param customUserId The custom user id for the call.
   * @param deferredUserName The deferred user name for the call.
   * 
   * @return The result of running the method on the server.
   * 
   * @throws SvrRemoteException An exception occured on the server when 
   * running the BPO method.
   */
  public Object invoke(final String locale,
    final String methodName, final Object[] arguments,
    final String customUserId, final String deferredUserName)
    throws SvrRemoteException, RemoteException {

    // customUserId is dropped (null is passed) while deferredUserName is kept, as documented
    // above. The four-argument overload without a locale sends both ids to the deferred logic
    // instead, so adding a locale switches from deferred to online handling.
    return impl.rmiInvoke(locale, methodName, arguments, null,
        deferredUserName);
  }
}
