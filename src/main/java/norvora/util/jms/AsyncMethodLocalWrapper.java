package norvora.util.jms;

import norvora.util.exception.SvrRemoteException;
import norvora.util.invoke.AsyncMethod;
import norvora.util.invoke.AsyncMethodLocal;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Wrapper class for the proxy {@link AsyncMethodLocal}
 *
 */
public class AsyncMethodLocalWrapper implements AsyncMethod {

  /**
   * The local proxy exchanges byte arrays rather than objects, so this wrapper serializes the
   * arguments on the way in and deserializes the result on the way out.
   */
  private final AsyncMethodLocal asyncMethodLocal;

  /**
   * Creates a wrapper around the given local asynchronous method.
   *
   * @param asyncMethodLocal
   *          The local asynchronous method to delegate to.
   */
  public AsyncMethodLocalWrapper(AsyncMethodLocal asyncMethodLocal) {
    this.asyncMethodLocal = asyncMethodLocal;
  }

  /**
   * {@inheritDoc}
   */
  public Object invoke(String methodName, Object[] arguments)
      throws RemoteException, SvrRemoteException {

    // Overloads without a locale or user fields pass null for them, so every path ends in the
    // five-argument invoke.
    return invoke(null, methodName, arguments, null, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke(String methodName, Object[] arguments,
      String customUserId,
      String deferredUserName)
      throws RemoteException, SvrRemoteException {

    return invoke(null, methodName, arguments, customUserId, deferredUserName);
  }

  /**
   * {@inheritDoc}
   */
  public Object invoke(String locale, String methodName, Object[] arguments)
      throws RemoteException, SvrRemoteException {

    return invoke(locale, methodName, arguments, null, null);
  }

  /**
   * {@inheritDoc}
   */
  public Object invoke(String locale, String methodName, Object[] arguments,
      String customUserId,
      String deferredUserName)
      throws RemoteException, SvrRemoteException {
    // The arguments are serialized before the call and the returned bytes deserialized after it,
    // so the callee and the caller work on separate object graphs.
    return deserialize(locale, asyncMethodLocal.invokeLocal(locale, methodName,
        serializeObjects(locale, arguments), customUserId, deferredUserName));
  }

  /**
   * Deserialize the object with the given locale.
   *
   * @param locale
   *          The locale.
   * @param serializedObject
   *          The serialized object.
   * @return The deserialized object.
   */
  private Object deserialize(String locale, byte[] serializedObject) {
    // return null if the input object is null
    if (serializedObject == null) {
      return null;
    }
    return SerializationUtils.deserialize(serializedObject);
  }

  /**
   * Method is used to serialize all input objects with the given locale
   *
   * @param locale
   *          The locale.
   * @param objects
   *          The objects to serialize.
   * @return BLOB array in 2D format.
   */
  private byte[][] serializeObjects(String locale, Object[] objects)
      throws SvrRemoteException {
    // One slot per argument, in the same order. A null arguments array throws NullPointerException
    // here, and an empty one gives an empty array.
    byte[][] serializedObjects = new byte[objects.length][];
    for (int i = 0; i < objects.length; ++i) {
      // keep objects as null
      if (objects[i] == null) {
        serializedObjects[i] = null;
      } else {
        // Every non-null argument must implement Serializable, otherwise this cast throws
        // ClassCastException.
        serializedObjects[i] = SerializationUtils
            .serialize((Serializable) objects[i]);
      }
    }
    return serializedObjects;
  }
}
