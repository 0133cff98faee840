package norvora.util.invoke;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Home interface for RMIMethod.
 * 
 * 
 */
public interface RMIMethodHome extends Remote {

  /**
   * Create a new instance of the RMIMethod object.
   * 
   * @return RMIMethod
   * 
   * @throws RemoteException
   *           The creation of the remote object has failed.
   */
  public RMIMethod create() throws RemoteException;
}
