package norvora.util.invoke;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

/**
 * Implementation of the RMIMethodHome interface.
 * 
 * 
 */
public class RMIMethodHomeImpl extends
  PortableRemoteObject implements
  RMIMethodHome {

  public RMIMethodHomeImpl() throws RemoteException {

    /*
     * Constructor must throw RMI exception due to PortableRemoteObject
     * constructor throwing one.
     */
  }

  @Override
  public RMIMethod
      create() throws RemoteException {

    // Each create returns a new RMIMethodImpl, so no instance is shared between callers.
    return new RMIMethodImpl();
  }
}
