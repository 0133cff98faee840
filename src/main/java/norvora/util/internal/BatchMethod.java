/*
 * Runs named business methods as batch transactions for a given user: batchInvoke builds an
 * authentication object holding that user's principal, delegates to the inherited invoke, then
 * unexports that object.
 */
package norvora.util.internal;

import norvora.util.exception.SvrRemoteException;
import norvora.util.security.NorvoraPrincipal;
import norvora.util.security.RMIAuthentication;
import norvora.util.transaction.TransactionInfo;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class BatchMethod extends NorvoraSessionBean {

  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    return TransactionInfo.TransactionType.kBatch;
  }

  public Object batchInvoke(String methodName, Object[] arguments, String userName)
      throws RemoteException, SvrRemoteException {
    InternalRMIAuthentication internalRMIAuthentication =
      new InternalRMIAuthentication(userName);
    Object result;
    try {
      result = super.invoke(methodName, arguments);
    } finally {
      // Kept in finally so the authentication object is unexported even when invoke throws.
      PortableRemoteObject.unexportObject(internalRMIAuthentication);
    }
    return result;
  }

  private static class InternalRMIAuthentication extends RMIAuthentication {
    public InternalRMIAuthentication(String username)
        throws RemoteException {
      // The principal comes straight from the caller-supplied user name.
      setPrincipal(new NorvoraPrincipal(username));
    }
  }
}
