package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TimerInfo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Implementation of the <code>TimerMethod</code> interface.
 * Uses RMI to connect to the server.
 * 
 * 
 */
public class RMITimer implements TimerMethod {

  /**
   * One Timer, and so one background thread, serves every task started on this instance.
   * Cancelling it stops all of them.
   */
  private Timer timer;

  public RMITimer() {
  }

  /**
   * Starts a timer task that will execute the specified method periodically
   * with the specified argument. The timer task can be cancelled via
   * <code>cancel()</code>.
   * 
   * @param initialDuration a delay in milliseconds before task is to be 
   * executed.
   * @param interval a time in milliseconds between successive task executions.
   * @param task Timer task details.
   * 
   * @throws IllegalArgumentException <code>if delay is negative, or delay + 
   * System.currentTimeMillis() is negative.</code>
   * 
   * @return ID for this timer task.
   */
  public long startTask(final long initialDuration, final long interval,
    final TimerTask task) {

    // The timer is created lazily on first use and named after that first task's method name, or
    // left unnamed when the name is null or empty. Later tasks reuse it whatever their method
    // name.
    if (timer == null && StringUtil.isNullOrEmpty(task.methodName)) {

      timer = new Timer();
    } else if (timer == null) {

      timer = new Timer(task.methodName);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {

      TimerInfo.kTimerLogger.debug("Timer " + task.taskID
        + " started on bean " + this);
    }

    final Object[] noArgs = new Object[0];
    final Object[] oneArg = new Object[] { task.argument };
    // A null argument means the method is invoked with no arguments, never with a single null
    // argument.
    final Object[] args = task.argument != null ? oneArg : noArgs;

    // This repeats with a fixed delay between runs. java.util.Timer throws
    // IllegalArgumentException for a negative delay or a period of zero or less.
    timer.schedule(new java.util.TimerTask() {

      @Override
      public void run() {

        try {

          // Every run looks up the home and creates a fresh remote object. It then calls the
          // four-argument invoke with the task's user id and no deferred user name.
          getMethodObject().invoke(task.methodName, args, task.userID, null);

        } catch (Exception e) {

          // Exceptions must not escape run(), because an uncaught one ends the Timer thread and
          // every task on it. Errors are not caught here.
          e.printStackTrace(System.out);
        }
      }
    }, initialDuration, interval);

    // The ID is the caller's task.taskID, and nothing is generated or recorded here.
    return task.taskID;
  }

  /**
   * Starts a timer task that will execute the specified method once with the
   * specified argument.
   * 
   * @param initialDuration a delay in milliseconds before task is to be 
   * executed.
   * @param task Timer task details.
   * 
   * @throws IllegalArgumentException <code>if delay is negative, or delay + 
   * System.currentTimeMillis() is negative.</code>
   * 
   * @return ID for this timer task.
   */
  public long startTask(final long initialDuration, final TimerTask task) {

    if (timer == null && StringUtil.isNullOrEmpty(task.methodName)) {

      timer = new Timer();
    } else if (timer == null) {

      timer = new Timer(task.methodName);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {

      TimerInfo.kTimerLogger.debug("Timer " + task.taskID
        + " started on bean " + this);
    }

    final Object[] noArgs = new Object[0];
    final Object[] oneArg = new Object[] { task.argument };
    final Object[] args = task.argument != null ? oneArg : noArgs;

    // This runs once, and a negative delay throws IllegalArgumentException.
    timer.schedule(new java.util.TimerTask() {

      @Override
      public void run() {

        try {

          getMethodObject().invoke(task.methodName, args, task.userID, null);

        } catch (Exception e) {

          e.printStackTrace(System.out);
        }
      }
    }, initialDuration);

    return task.taskID;
  }

  /**
   * Starts a timer task that will execute the specified method on a periodic
   * basis. The timer task can be cancelled via <code>cancel()</code>.
   * 
   * @param firstExpiration Date specifying time in absolute term,
   * 
   * @param interval delay in milliseconds between successive task executions.
   * 
   * @param task Timer task details.
   * 
   * @throws IllegalArgumentException <code>if firstTime.getTime() is
   *         negative.</code>
   * 
   * @return ID for this timer task.
   */
  public long startTaskAtTime(final Date firstExpiration,
    final long interval, final TimerTask task) {

    if (timer == null && StringUtil.isNullOrEmpty(task.methodName)) {

      timer = new Timer();
    } else if (timer == null) {

      timer = new Timer(task.methodName);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {

      TimerInfo.kTimerLogger.debug("Timer " + task.taskID
        + " started on bean " + this);
    }

    final Object[] noArgs = new Object[0];
    final Object[] oneArg = new Object[] { task.argument };
    final Object[] args = task.argument != null ? oneArg : noArgs;

    // A first time already in the past runs at once, and the period must be positive.
    timer.schedule(new java.util.TimerTask() {

      @Override
      public void run() {

        try {

          getMethodObject().invoke(task.methodName, args, task.userID, null);

        } catch (Exception e) {

          e.printStackTrace(System.out);
        }
      }
    }, firstExpiration, interval);

    return task.taskID;
  }

  /**
   * Starts a timer task that will execute the specified method once with the
   * specified argument.
   * 
   * @param firstExpiration Date specifying time in absolute term,
   * 
   * @param task Timer task details.
   * 
   * @throws IllegalArgumentException <code>if firstTime.getTime() is
   *         negative.</code>
   * 
   * @return ID for this timer task.
   */
  public long startTaskAtTime(final Date firstExpiration,
    final TimerTask task) {

    if (timer == null && StringUtil.isNullOrEmpty(task.methodName)) {

      timer = new Timer();
    } else if (timer == null) {

      timer = new Timer(task.methodName);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {

      TimerInfo.kTimerLogger.debug("Timer " + task.taskID
        + " started on bean " + this);
    }

    final Object[] noArgs = new Object[0];
    final Object[] oneArg = new Object[] { task.argument };
    final Object[] args = task.argument != null ? oneArg : noArgs;

    // This runs once, and a Date in the past fires immediately.
    timer.schedule(new java.util.TimerTask() {

      @Override
      public void run() {

        try {

          getMethodObject().invoke(task.methodName, args, task.userID, null);

        } catch (Exception e) {

          e.printStackTrace(System.out);
        }
      }
    }, firstExpiration);

    return task.taskID;
  }

  /**
   * Timer ids are not tracked by this implementation.
   * 
   * @return an empty array.
   */
  public long[] getAllTimerIDs() throws SvrRemoteException {

    return new long[0];
  }

  /**
   * Timer details are not tracked by this implementation.
   * 
   * @return <code>null</code>.
   */
  public TimerTask[] getTimerDetails(final String timerName,
    final long timerID) throws SvrRemoteException {

    return null;
  }

  /**
   * Cancels the current timer, if any.
   * 
   * @param timerName The name of the timer.
   * 
   * @param timerID The ID generated when a timer task was submitted.
   * 
   * @throws SvrRemoteException Java RMI related error.
   * 
   */
  public void cancel(final String timerName, final long timerID)
    throws SvrRemoteException {

    if (timer != null) {

      // This cancels every task on the shared timer, whatever timerName and timerID say. Clearing
      // the field lets the next start build a new Timer, since a cancelled one rejects schedule
      // with IllegalStateException.
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Cancels the current timer, if any.
   */
  public void stopAllTimers() throws SvrRemoteException {

    if (timer != null) {

      timer.cancel();
      timer = null;
    }
  }

  /**
   * Returns the server method object, created through its remote home
   * interface.
   * 
   * @return The method object.
   * 
   * @throws NamingException
   *           The lookup of the resource has failed.
   * 
   * @throws RemoteException
   *           The creation of the remote object has failed.
   */
  public Method getMethodObject() throws NamingException,
    RemoteException {

    final Properties props = new Properties();

    props.put(Context.INITIAL_CONTEXT_FACTORY,
      RMIServer.kNamingFactory);
    props.put(Context.PROVIDER_URL, getProviderURL());
    RMIServer.setClientOrbProperties();

    final Context ctx = new InitialContext(props);

    final Object rmiMethodObj = ctx.lookup("NorvoraServerRMIHome");

    // narrow is used rather than a plain cast, as RMI-IIOP stubs require.
    final RMIMethodHome rmiMethodHome = (RMIMethodHome) PortableRemoteObject
      .narrow(rmiMethodObj, RMIMethodHome.class);

    return rmiMethodHome.create();
  }

  /**
   * Returns the tnameserv based provider URL.
   */
  public String getProviderURL() {

    String tnameservPort = Configuration
      .getProperty("norvora.environment.tnameserv.port");
    if (tnameservPort == null) {
      tnameservPort = "1221";
    }

    return "iiop://localhost:" + tnameservPort;
  }

}
