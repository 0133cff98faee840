package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;

import java.rmi.RemoteException;

import javax.ejb.Remote;

/**
 * A remote interface that can be used to invoke a method of a bean. The
 * freezing indicative methods are also handled so that the invocation fails if
 * the local bean indicates that it is frozen for some reason.
 */
@Remote
public interface Method extends java.rmi.Remote {

  // ___________________________________________________________________________
  /**
   * Invokes the specified method on the local bean. Note that this also
   * "protects" invocations if the bean has any of the freezing indicative
   * methods implemented. If the bean has been frozen for any reason an
   * exception is thrown which will identify this.
   *
   * @param operationName
   *          The name of the operation invoked on the bean.
   * @param args
   *          The arguments to pass to the operation being called.
   *
   * @return The return value from the operation being invoked
   *
   * @throws RemoteException
   *           A remote exception occurred
   * @throws SvrRemoteException
   *           If any of the following have occurred:
   *           <ul>
   *           <li>Class not found</li>
   *           <li>Security exception</li>
   *           <li>No such method</li>
   *           <li>Illegal arguments</li>
   *           <li>Illegal access</li>
   *           <li>Other exceptions raised by the operation</li>
   *           </ul>
   */
  public abstract Object invoke(String operationName, Object[] args)
    throws RemoteException, SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Invokes the specified method on the local bean. Note that this also
   * "protects" invocations if the bean has any of the freezing indicative
   * methods implemented. If the bean has been frozen for any reason an
   * exception is thrown which will identify this.
   *
   * @param operationName
   *          The name of the operation invoked on the bean.
   * @param args
   *          The arguments to pass to the operation being called.
   * @param freezeClassName
   *          The freezing class name (null if not used) the name of a class
   *          that contains a method for indicating that the local bean has
   *          "frozen" for some reason (e.g. called by a set up process).
   * @param freezeMethodName
   *          The freezing method name (null if not used) the name of a method
   *          in the freezing class that will return Boolean.TRUE or
   *          Boolean.FALSE.
   *
   * @return The return value from the operation being invoked
   *
   * @throws RemoteException
   *           A remote exception occurred
   * @throws SvrRemoteException
   *           If any of the following have occurred:
   *           <ul>
   *           <li>Class not found</li>
   *           <li>Security exception</li>
   *           <li>No such method</li>
   *           <li>Illegal arguments</li>
   *           <li>Illegal access</li>
   *           <li>Other exceptions raised by the operation</li>
   *           </ul>
   */
  public abstract Object invoke(String operationName, Object[] args,
    String freezeClassName, String freezeMethodName)
    throws RemoteException, SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Invokes the specified method on the specified bean passed in. Note that
   * this also "protects" invocations if the bean has any of the freezing
   * indicative methods implemented.
   *
   * @param beanName
   *          The bean which holds the methods to invoke.
   * @param operationName
   *          The name of the operation invoked on the bean.
   * @param args
   *          The arguments to pass to the operation being called.
   *
   * @return The return value from the operation being invoked
   *
   * @throws RemoteException
   *           A remote exception occurred
   * @throws SvrRemoteException
   *           If any of the following have occurred:
   *           <ul>
   *           <li>Class not found</li>
   *           <li>Security exception</li>
   *           <li>No such method</li>
   *           <li>Illegal arguments</li>
   *           <li>Illegal access</li>
   *           <li>Other exceptions raised by the operation</li>
   *           </ul>
   */
  public abstract Object invoke(String beanName, String operationName,
    Object[] args) throws RemoteException, SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Invokes the specified method on the specified bean passed in. Note that
   * this also "protects" invocations if the bean has any of the freezing
   * indicative methods implemented
   *
   * @param beanName
   *          The bean which holds the methods to invoke
   * @param operationName
   *          The name of the operation invoked on the bean
   * @param args
   *          The arguments to pass to the operation being called
   * @param freezeClassName
   *          The freezing class name (null if not used) the name of a class
   *          that contains a method for indicating that the local bean has
   *          "frozen" for some reason (e.g. called by a set up process)
   * @param freezeMethodName
   *          The freezing method name (null if not used) the name of a method
   *          in the freezing class that will return Boolean.TRUE or
   *          Boolean.FALSE
   *
   * @return The return value from the operation being invoked
   *
   * @throws RemoteException
   *           A remote exception occurred
   * @throws SvrRemoteException
   *           If any of the following have occurred:
   *           <ul>
   *           <li>Class not found</li>
   *           <li>Security exception</li>
   *           <li>No such method</li>
   *           <li>Illegal arguments</li>
   *           <li>Illegal access</li>
   *           <li>Other exceptions raised by the operation</li>
   *           </ul>
   */
  public abstract Object invoke(String beanName, String operationName,
    Object[] args, String freezeClassName, String freezeMethodName)
    throws RemoteException, SvrRemoteException;

}
