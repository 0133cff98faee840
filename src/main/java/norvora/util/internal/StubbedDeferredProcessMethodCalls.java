package norvora.util.internal;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Records the deferred processes started by a transaction while deferred
 * processing is stubbed (property norvora.test.stubdeferredprocessing), so that
 * they are enacted directly, in the order they were started, once the
 * transaction has ended (see TransactionInfo.enactStubbedDeferredProcessCalls).
 * Deferred processing registers the object and methods that enact a process
 * and handle its failure, and records each process it is asked to start.
 */
public final class StubbedDeferredProcessMethodCalls {

  /** The object whose methods enact a deferred process and handle errors. */
  private Object dpEnactmentReference;

  /** Enacts a deferred process: (String processName, long instanceDataID). */
  private Method dpEnactmentMethod;

  /**
   * Handles a failed deferred process: (String processName, String
   * instanceDataID, String errorHandlerClassName).
   */
  private Method dpErrorHandlerMethod;

  /** The calls to enact; the oldest call is the last element. */
  private final LinkedList<DeferredProcessCallParameters> listOfDeferredProcessesToEnact =
    new LinkedList<DeferredProcessCallParameters>();

  /**
   * Sets the object and methods that enact the recorded deferred processes.
   *
   * @param reference The object the methods are invoked on.
   * @param enactmentMethod Enacts a process, taking the process name and the
   * instance data id (long).
   * @param errorHandlerMethod Handles a failed process, taking the process
   * name, the instance data id as a string and the error handler class name.
   */
  public void setDpEnactment(final Object reference,
    final Method enactmentMethod, final Method errorHandlerMethod) {
    dpEnactmentReference = reference;
    dpEnactmentMethod = enactmentMethod;
    dpErrorHandlerMethod = errorHandlerMethod;
  }

  /**
   * Records a deferred process to enact when the transaction has ended.
   *
   * @param deferredProcessName The name of the deferred process.
   * @param instanceDataID The id of the process's instance data.
   * @param deferredUserName The user who started the process.
   * @param errorHandlerClassName The class handling a failure of the process.
   */
  public void addDeferredProcessCall(final String deferredProcessName,
    final long instanceDataID, final String deferredUserName,
    final String errorHandlerClassName) {
    // Enacted from the end of the list, so the oldest call goes first.
    listOfDeferredProcessesToEnact.addFirst(new DeferredProcessCallParameters(
      deferredProcessName, instanceDataID, deferredUserName,
      errorHandlerClassName));
  }

  /** @return The object the enactment methods are invoked on. */
  public Object getDpEnactmentReference() {
    return dpEnactmentReference;
  }

  /** @return The method enacting a deferred process. */
  public Method getDpEnactmentMethod() {
    return dpEnactmentMethod;
  }

  /** @return The method handling a failed deferred process. */
  public Method getDpErrorHandlerMethod() {
    return dpErrorHandlerMethod;
  }

  /**
   * @return The recorded calls not yet enacted, the oldest last; enacting
   * removes them from this list.
   */
  public LinkedList<DeferredProcessCallParameters> getListOfDeferredProcessesToEnact() {
    return listOfDeferredProcessesToEnact;
  }

  /**
   * The parameters of one recorded deferred process call.
   */
  public static final class DeferredProcessCallParameters {

    private final String deferredProcessName;

    private final long instanceDataID;

    private final String deferredUserName;

    private final String errorHandlerClassName;

    DeferredProcessCallParameters(final String processName,
      final long instanceID, final String userName,
      final String errorHandler) {
      deferredProcessName = processName;
      instanceDataID = instanceID;
      deferredUserName = userName;
      errorHandlerClassName = errorHandler;
    }

    /** @return The name of the deferred process. */
    public String getDeferredProcessName() {
      return deferredProcessName;
    }

    /** @return The id of the process's instance data. */
    public long getInstanceDataID() {
      return instanceDataID;
    }

    /** @return The user who started the process. */
    public String getDeferredUserName() {
      return deferredUserName;
    }

    /** @return The class handling a failure of the process. */
    public String getErrorHandlerClassName() {
      return errorHandlerClassName;
    }
  }
}
