package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.DeferredMethod;

import java.io.Serializable;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The asynchronous method bean ("AsyncMethod", looked up as
 * <code>curamejb/AsyncMethodHome</code> or through its local view) the
 * message-driven beans dispatch deferred work to in an application server.
 * It runs the business methods as deferred transactions; the remote
 * {@link Method} forms are those of {@link DeferredMethod}'s parent.
 */
@Stateless(name = "AsyncMethod")
@Remote(AsyncMethod.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class AsyncMethodImpl extends DeferredMethod
  implements AsyncMethod, AsyncMethodLocal {

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] invokeLocal(final String locale, final String methodName,
    final byte[][] arguments, final String customUserId,
    final String deferredUserName) throws SvrRemoteException {

    final Object[] objects = new Object[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i] != null) {
        objects[i] = SerializationUtils.deserialize(arguments[i]);
      }
    }
    final Object result = invoke(locale, methodName, objects, customUserId,
      deferredUserName);

    return result == null ? null
      : SerializationUtils.serialize((Serializable) result);
  }
}
