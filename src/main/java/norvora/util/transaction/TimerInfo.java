package norvora.util.transaction;

import norvora.util.exception.AppException;
import norvora.util.invoke.RMITimer;
import norvora.util.invoke.TimerMethod;
import norvora.util.invoke.TimerMethodBase;
import norvora.util.invoke.TimerMethodLocal;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;
import norvora.util.timer.TimerTask;
import norvora.util.type.DateTime;
import norvora.util.type.UniqueID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJBContext;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.Logger;

/**
 * Provides a way to start and stop a timer. "Start a timer" results in an
 * asynchronous execution of the specified task by the Timer Service. "Stop a
 * timer" is used by scheduled MB tasks or sub tasks to stop its interval
 * execution.
 * <p>
 * For stopping a timer from within an execute method of a transaction that was
 * started via a timer the cancel() method must be used.
 * </p>
 */
public final class TimerInfo {

  /**
   * Trace Category
   */
  public static final String kTimerInfoCategory = "Trace.TimerInfo";

  /**
   * Logger for timer information.
   */
  public static final Logger kTimerLogger = TraceLogger
      .getTraceLogger(kTimerInfoCategory);

  /**
   * Associated Timer and the timer task provided via the TimerService.
   */
  private static class TimerInfoData {

    /**
     * Instances are only held in the stTlEJBTimer ThreadLocal, so the flag is read and written by
     * one thread and needs no synchronization. It stays false until cancel() sets it.
     */
    private boolean cancelled;

    private final TimerTask timerTask;

    private final Timer ejbTimer;

    /**
     * Creates a new <code>TimerInfoData</code> instance.
     *
     * @param timer The original EJB Timer
     * @param task The TimerTask
     */
    public TimerInfoData(Timer timer, TimerTask task) {
      ejbTimer = timer;
      timerTask = task;
    }

    /**
     * Gets the timerTask attribute of the TimerInfoData object
     *
     * @return The value of attribute
     */
    TimerTask getTimerTask() {
      return timerTask;
    }

    /**
     * Returns the Timer object used to start this timer.
     *
     * @return The timer.
     */
    Timer getEjbTimer() {
      return ejbTimer;
    }

    /**
     * Flag indicating if 'cancel' is called. Used for programmatic cancellation
     * of timer from within the MB/SB code to avoid double cancelling.
     *
     * @return The cancelled attribute
     */
    boolean isCancelled() {
      return cancelled;
    }

    /**
     * Sets flag indicating of timer is cancelled.
     *
     * @param b the cancelled flag.
     */
    public void setCancelled(boolean b) {
      cancelled = b;
    }
  }

  /**
   * The data associated with the current timer. This is 'null' for transactions
   * that are not executed via a timer.
   */
  private static ThreadLocal<TimerInfoData> stTlEJBTimer = new ThreadLocal<>();

  /** Private constructor implies no one can instantiate TimerInfo */
  private TimerInfo() {

    // Nothing required.
  }

  /**
   * Store the EJBTimer and returns the TimerTask.
   *
   * @param timer The EJB Timer.
   * @return The associated TimerTask object
   */
  public static TimerTask setTlEJBTimer(Timer timer) {

    // A null timer clears the thread's data, so later calls on this thread see no current timer.
    if (timer == null) {

      // no timers must be active
      stTlEJBTimer.remove();

      return null;
    }

    // The info must be a TimerTask. A ClassCastException here leaves the previous thread data in
    // place.
    TimerTask result = (TimerTask) timer.getInfo();

    TimerInfoData timerInfoData = new TimerInfoData(timer, result);

    // The data stays on this thread until replaced or cleared with clearTlEJBTimer(). On a reused
    // pool thread, a missed clear leaves cancel(), getID() and isTimerTransaction() seeing the
    // earlier timer.
    stTlEJBTimer.set(timerInfoData);

    return result;
  }

  /**
   * Clears the current timer for this thread.
   */
  public static void clearTlEJBTimer() {

    stTlEJBTimer.remove();
  }

  /**
   * Initiate the execution of the supplied timer task.
   *
   * @param initialDuration Time in milliseconds before firing task for the
   *          first time.
   * @param interval Interval in milliseconds between executions.
   * @param task The TimerTask object to execute
   * @return The timerID for the timer, a Norvora level UniqueID.
   * @throws AppException Generic exception
   */
  public static long startTask(long initialDuration, long interval,
    TimerTask task) throws AppException {

    // The caller's task object is changed in place. Each start gives it a new taskID and
    // overwrites user and creation time, so reusing one task for two timers leaves it holding only
    // the latest ID.
    task.taskID = UniqueID.nextUniqueID(); // this is referred to as timerID
    task.userID = TransactionInfo.getProgramUser();
    task.creationTime = DateTime.getCurrentDateTime();
    task.initialDelay = initialDuration;
    task.interval = interval;

    EJBContext context = TransactionInfo.getEJBContext();

    if (context == null) {

      // With no EJB context the task goes to RMITimer. An interval of zero or less selects the
      // single-shot call. The RMITimer result is returned as is, not task.taskID, and its failures
      // are not wrapped or logged here.
      if (interval <= 0) {
        return new RMITimer().startTask(initialDuration, task);
      }

      return new RMITimer().startTask(initialDuration, interval, task);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Starting Task " + initialDuration + " / " + interval
        + " / " + task);
    }

    try {
      // On the EJB path the interval is passed even when it is 0, and any failure from the bean is
      // logged and wrapped in AppException.
      getTimerBean().startTask(initialDuration, interval, task);
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("startTask: " + task.taskID, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Started Task " + initialDuration + " / " + interval
        + " / " + task);
    }

    return task.taskID;
  }

  /**
   * Initiate the execution of the supplied timer task.
   *
   * @param firstDate point in time when the task will be executed for the first
   *          time.
   * @param interval Interval in milliseconds between executions.
   * @param task The TimerTask object to execute
   * @return The timerID for the timer, a Norvora level UniqueID.
   * @throws AppException Generic exception
   */
  public static long startTask(DateTime firstDate, long interval,
    TimerTask task) throws AppException {

    // Converting first means a null firstDate fails before the task is touched.
    Date javaDate = new Date(firstDate.asLong());

    task.taskID = UniqueID.nextUniqueID(); // this is referred to as timerID
    task.userID = TransactionInfo.getProgramUser();
    task.creationTime = DateTime.getCurrentDateTime();
    // This overload records the absolute start in initialEventTime and leaves initialDelay as it
    // was.
    task.initialEventTime = firstDate;
    task.interval = interval;

    EJBContext context = TransactionInfo.getEJBContext();

    if (context == null) {

      if (interval <= 0) {
        return new RMITimer().startTaskAtTime(javaDate, task);
      }

      return new RMITimer().startTaskAtTime(javaDate, interval, task);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger
          .debug("Starting Task " + firstDate + " / " + interval + " / " + task);
    }

    try {
      getTimerBean().startTaskAtTime(javaDate, interval, task);
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("startTask: " + task.taskID, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger
          .debug("Started Task " + firstDate + " / " + interval + " / " + task);
    }

    return task.taskID;
  }

  /**
   * Initiate the execution of the supplied timer task.
   *
   * @param firstDate point in time when the task will be executed for the first
   *          time.
   * @param task The TimerTask object to execute
   * @return The timerID for the timer, a Norvora level UniqueID.
   * @throws AppException Generic exception
   */
  public static long startTask(DateTime firstDate, TimerTask task)
    throws AppException {

    // Interval 0 makes the RMITimer path use its single-shot call.
    return startTask(firstDate, 0, task);
  }

  /**
   * Initiate the execution of the supplied timer task.
   *
   * @param duration Time in milliseconds before firing task for the first time
   * @param task The TimerTask object to execute
   * @return The timerID for the timer, a Norvora level UniqueID.
   * @throws AppException Generic exception
   */
  public static long startTask(long duration, TimerTask task)
    throws AppException {

    return startTask(duration, 0, task);
  }

  /**
   * Stops timers for the current EJBContext.
   *
   * @throws AppException Generic exception
   */
  public static void stopAllTimers() throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    if (context == null) {

      try {
        // Without an EJB context only RMITimer is asked to stop its timers, and any failure
        // becomes AppException.
        new RMITimer().stopAllTimers();
      } catch (Exception e) {
        throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
      }

      return;
    }

    // Inside a timer transaction the timers of the context's own TimerService are cancelled here.
    // The timer bean is still asked to stop its timers afterwards, so both paths run.
    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();
      stopAllTimers(timerService);
    }

    try {
      getTimerBean().stopAllTimers();
    } catch (Exception e) {
      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * Stops timers of the supplied timer service, if running in an EJBContext.
   *
   * @param timerService Timer service against which to operate.
   * @throws AppException Generic exception
   */
  public static void stopAllTimers(TimerService timerService)
    throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Stop all timers in context " + context);
    }

    // Outside an EJB context the supplied service is left untouched.
    if (context == null) {
      return;
    }

    Collection<Timer> timers = (timerService.getTimers());

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger
          .debug("Stopping all timers. No. of timers to cancel: " + timers
              .size());
    }

    // n only numbers the timers in the trace output.
    int n = 0;

    for (Timer t : timers) {
      n++;

      // A failed cancel of one timer is logged and skipped, so the remaining timers are still
      // cancelled.
      try {

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug(" - cancel " + n + " : " + t + " / " + t
              .getInfo());
        }

        t.cancel();

      } catch (Exception e) {

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Skipped inactive timer: " + t);
        }
      }
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Timers stopped.");
    }
  }

  /**
   * Retrieves all active timers for the current EJBContext.
   *
   * @return List of timerIDs from the active timers. This uses the Norvora
   *         UniqueID timerID for each TimerTask.
   * @throws AppException Generic exception
   */
  public static long[] getAllTimerIDs() throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    if (context == null) {
      return new long[0];
    }

    // Unlike stopAllTimers and cancel, a timer transaction reads only the context's own
    // TimerService and returns without asking the timer bean.
    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();
      return getAllTimerIDs(timerService);
    }

    try {
      return getTimerBean().getAllTimerIDs();
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("getAllTimerIDs: ", e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * @see getAllTimerIDs
   *
   *      This operates on the Timer service provided as an argument.
   * @param timerService Timer service against which to operate.
   * @return List of timerIDs from the active timers for the EJBContext
   * @throws AppException Generic exception
   */
  public static long[] getAllTimerIDs(TimerService timerService)
    throws AppException {

    Collection<Timer> timers = timerService.getTimers();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("getAllTimerIDs #: " + timers.size());
    }

    List<Long> resultList = new ArrayList<>(timers.size());

    for (Timer t : timers) {

      try {

        // Timers whose info cannot be read, is null or is not a TimerTask are skipped. The result
        // can therefore be shorter than getTimers().size().
        TimerTask timerTask = (TimerTask) t.getInfo();

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Found: " + t + " / " + timerTask);
        }

        resultList.add(Long.valueOf(timerTask.taskID));
      } catch (Exception e) {

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Skipped inactive timer: " + t);
        }
      }
    }

    // Copy into a primitive array; three readable timers out of five give a long[3].
    long[] result = new long[resultList.size()];

    for (int i = 0; i < resultList.size(); i++) {
      result[i] = resultList.get(i).longValue();
    }

    return result;
  }

  /**
   * Cancels the timer currently running from within its MB/SB code. Does
   * nothing if no current timer is present or it is already cancelled. For
   * cancellation of other timers users of TimerInfo should use timerID versions
   * of cancel.
   *
   * @throws AppException Generic exception
   */
  public static void cancel() throws AppException {

    // The current timer is found only through this thread's data, so a timer running on another
    // thread is not reached here. Use cancel(long) or cancel(String) for that.
    TimerInfoData timerData = stTlEJBTimer.get();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Cancelling current timer.");
    }

    // No Timer to cancel
    if ((timerData == null) || (timerData.isCancelled())) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("No timer active, nothing to cancel.");
      }

      return;
    }

    Timer timer = timerData.getEjbTimer();
    // Read the task before cancelling, because an EJB Timer that has been cancelled throws
    // NoSuchObjectLocalException from getInfo().
    TimerTask t = (TimerTask) timer.getInfo();

    // From here on isCancelled() reports true for this thread's timer, and a second cancel()
    // returns early.
    timerData.setCancelled(true);

    // Cancel timer after marked as cancelled to prevent loop.
    timerData.getEjbTimer().cancel();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Timer cancelled. " + t);
    }
  }

  /**
   * Is the current timer already cancelled?
   *
   * @return true if cancelled previously
   */
  public static boolean isCancelled() {

    TimerInfoData timerData = stTlEJBTimer.get();

    if (timerData != null) {

      return timerData.isCancelled();
    }

    return false;
  }

  /**
   * Cancels the timer associated with the supplied timerID of the current
   * EJBContext.
   *
   * @param timerID The (UniqueID) TimerID issued when starting the timer.
   * @throws AppException Generic exception
   */
  public static void cancel(long timerID) throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    // If not in EJB container, do nothing
    if (context == null) {
      // Outside an EJB container, cancelling by ID does nothing, while startTask falls back to
      // RMITimer there.
      return;
    }

    // As in stopAllTimers, a timer transaction cancels on its own TimerService first and then
    // still calls the timer bean below.
    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();

      cancel(timerService, timerID);
    }

    try {
      // Only the ID is given; the name argument is null.
      getTimerBean().cancel(null, timerID);
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel: " + timerID, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   *
   * @see cancel
   *
   *      This operates on the Timer service provided as an argument.
   * @param timerService Timer service against which to operate.
   * @param timerID The (UniqueID) TimerID issued when starting the timer.
   * @throws AppException Generic exception
   */
  public static void cancel(TimerService timerService, long timerID)
    throws AppException {

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Cancelling timer with timerID : " + timerID);
    }

    try {

      Collection<Timer> timers = timerService.getTimers();

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel " + timerID + " #: " + timers.size());
      }

      for (Timer timer : timers) {

        TimerTask timerTask;

        try {
          timerTask = (TimerTask) timer.getInfo();
        } catch (Exception e) {

          if (Trace.atLeast(Trace.kTraceVerbose)) {
            kTimerLogger.debug("Skipped inactive timer: " + timer);
          }

          continue;
        }

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Found: " + timer + " / " + timerTask);
        }

        // Every timer with this ID is cancelled, not only the first. A failed getInfo() or a
        // non-TimerTask info skips that timer. A failure from cancel() or a null info leaves the
        // loop and is rethrown as AppException, so later timers are not checked.
        if (timerID == timerTask.taskID) {
          timer.cancel();

          if (Trace.atLeast(Trace.kTraceVerbose)) {
            kTimerLogger.debug("Timer cancelled : " + timerID);
          }
        }
      }
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel: " + timerID, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * Cancels the timer with the given timer name.
   *
   * @param timerName Name of the timer to be cancelled.
   * @throws AppException Generic exception
   */
  public static void cancel(String timerName) throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    // If not in EJB container, do nothing
    if (context == null) {
      return;
    }

    // Both the context's own TimerService and the timer bean are asked to cancel when inside a
    // timer transaction.
    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();

      cancel(timerService, timerName);
    }

    try {
      // Only the name is given; the ID argument is 0.
      getTimerBean().cancel(timerName, 0L);
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel: " + timerName, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * @see cancel
   *
   *      This operates on the Timer service provided as an argument.
   * @param timerService Timer service against which to operate.
   * @param timerName Name of the timer to be cancelled.
   * @throws AppException Generic exception
   */
  public static void cancel(TimerService timerService, String timerName)
    throws AppException {

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("Cancelling timers with name : " + timerName);
    }

    // A null or blank name cancels nothing and never reads the service.
    if ((timerName == null) || (timerName.trim().length() == 0)) {
      // TimerName is null or blank, do nothing.
      return;
    }

    try {

      Collection<Timer> timers = timerService.getTimers();

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel #: " + timers.size());
      }

      for (Timer timer : timers) {

        try {

          TimerTask timerTask = (TimerTask) timer.getInfo();

          if (Trace.atLeast(Trace.kTraceVerbose)) {
            kTimerLogger.debug("Check: " + timer + " / " + timerTask);
          }

          // Unlike the ID version, any failure for one timer, including from cancel(), is skipped
          // and the loop goes on. A name with leading or trailing blanks passes the check above
          // but is compared untrimmed.
          if (timerName.equals(timerTask.timerName)) {

            timer.cancel();

            if (Trace.atLeast(Trace.kTraceVerbose)) {
              kTimerLogger.debug(
                "Cancelled timer with name : " + timerName + " / " + timer
                  + " / " + timerTask);
            }

            // continue cancelling any other timers.
          }
        } catch (Exception e) {

          if (Trace.atLeast(Trace.kTraceVerbose)) {
            kTimerLogger.debug("Skipped inactive timer: " + timer);
          }

          continue;
        }
      }
    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("cancel: " + timerName, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * Returns information on timers matching the associated timer ID of the
   * current EJBContext.
   *
   * @param timerID The (UniqueID) TimerID issued when starting the timer.
   * @return The timer task associated with the timerID.
   * @throws AppException Generic exception
   */
  public static TimerTask getTimerDetails(long timerID) throws AppException {

    EJBContext context = TransactionInfo.getEJBContext();

    // If not in EJB container, return null - no timers are running.
    if (context == null) {
      return null;
    }

    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();
      return getTimerDetails(timerService, timerID);
    }

    try {

      TimerTask[] timerTasks = getTimerBean().getTimerDetails(null, timerID);

      // A null or empty array from the bean means no match and gives null.
      if ((timerTasks != null) && (timerTasks.length > 0)) {

        return timerTasks[0];

      } else {
        return null;
      }

    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("getTimerDetails: " + timerID, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * @see getTimerDetails
   *
   *      This operates on the Timer service provided as an argument.
   * @param timerService Timer service against which to operate.
   * @param timerID The (UniqueID) TimerID issued when starting the timer.
   * @return The timer task associated with the timerID.
   * @throws AppException Generic exception
   */
  public static TimerTask getTimerDetails(TimerService timerService,
    long timerID) throws AppException {

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("getTimerDetails with timerID : " + timerID);
    }

    Collection<Timer> timers = timerService.getTimers();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("getTimerDetails #: " + timers.size());
    }

    for (Timer timer : timers) {

      try {

        TimerTask timerTask = (TimerTask) timer.getInfo();

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Found: " + timer + " / " + timerTask);
        }

        // The first match is returned. Timers with unreadable info are skipped and the search
        // continues; null means no match.
        if (timerID == timerTask.taskID) {

          // Return the first matching timer.
          return timerTask;
        }

      } catch (Exception e) {

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Skipped inactive timer: " + timer);
        }
      }
    }

    return null;
  }

  /**
   * Returns information on timers matching the associated timer name of the
   * current EJBContext.
   *
   * @param timerName The name of timers whose details to return.
   * @return The list of timer tasks associated with the timer name.
   * @throws AppException Generic exception
   */
  public static TimerTask[] getTimerDetails(String timerName)
    throws AppException {

    TimerTask[] emptyList = new TimerTask[0];

    // The blank check comes first, so a blank name returns an empty array even outside an EJB
    // context.
    if ((timerName == null) || (timerName.trim().length() == 0)) {
      // TimerName is null or blank, return empty list.
      return emptyList;
    }

    EJBContext context = TransactionInfo.getEJBContext();

    // If not in EJB container, return empty list - no timers are running.
    if (context == null) {
      return emptyList;
    }

    if (isTimerTransaction()) {

      TimerService timerService = context.getTimerService();

      return getTimerDetails(timerService, timerName);
    }

    try {

      return getTimerBean().getTimerDetails(timerName, 0L);

    } catch (Exception e) {

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        kTimerLogger.debug("getTimerDetails " + timerName, e);
      }

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * @see getTimerDetails
   *
   *      This operates on the Timer service provided as an argument.
   * @param timerService Timer service against which to operate.
   * @param timerName The name of timers whose details to return.
   * @return The list of timer tasks associated with the timer name.
   * @throws AppException Generic exception
   */
  public static TimerTask[] getTimerDetails(TimerService timerService,
    String timerName) throws AppException {

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("getTimerDetails for timer with name : " + timerName);
    }

    if ((timerName == null) || (timerName.trim().length() == 0)) {
      // TimerName is null or blank, return empty list.
      return new TimerTask[0];
    }

    List<TimerTask> resultList = new ArrayList<>();

    Collection<Timer> timers = timerService.getTimers();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      kTimerLogger.debug("getTimerDetails #: " + timers.size());
    }

    for (Timer timer : timers) {

      try {

        TimerTask timerTask = (TimerTask) timer.getInfo();

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Check: " + timer + " / " + timerTask);
        }

        if (timerName.equals(timerTask.timerName)) {

          if (Trace.atLeast(Trace.kTraceVerbose)) {
            kTimerLogger.debug("Found timer : " + timerName + " / " + timer
              + " / " + timerTask);
          }

          resultList.add(timerTask);
        }

      } catch (Exception e) {

        if (Trace.atLeast(Trace.kTraceVerbose)) {
          kTimerLogger.debug("Skipped inactive timer: " + timer);
        }
      }
    }

    TimerTask[] result = new TimerTask[resultList.size()];
    resultList.toArray(result);

    return result;
  }

  /**
   * Returns information on the timer running in the current thread.
   * <p>
   * Returns null if no current timer is present.
   *
   * @return current timer associated with the thread executing.
   * @throws AppException Generic exception
   */
  public static TimerTask getTimerDetails() throws AppException {

    TimerInfoData timerData = stTlEJBTimer.get();

    if (timerData != null) {

      return timerData.getTimerTask();
    }

    // No timer running in the current thread.
    return null;
  }

  /**
   * Returns access to the interface for the underlying Timer calls
   *
   * @return The class implementing the Timer call
   * @throws AppException If the timer bean lookup fails
   */
  private static TimerMethodBase getTimerBean() throws AppException {

    try {

      // A new InitialContext is created on every call and closed before the bean is returned.
      InitialContext context = new InitialContext();
      String vendor = Configuration.getASVendor();
      TimerMethodBase method = null;

      // For the "WLP" vendor the bean is looked up by a java:global name. With application "App"
      // and module "Mod" it is
      // "java:global/App/Mod/JDETimer!norvora.util.invoke.TimerMethodLocal". Other vendors use the
      // fixed name below.
      if ("WLP".equalsIgnoreCase(vendor)) {

        String sLookup = "java:global";
        sLookup = sLookup + "/"
          + (String) context.lookup("curamejb/ApplicationName");
        sLookup = sLookup + "/" + (String) context.lookup("curamejb/ModuleName")
          + "/JDETimer!"
          + TimerMethodLocal.class.getName();

        method = (TimerMethodLocal) context.lookup(sLookup);
      } else {

        method = (TimerMethod) context.lookup("curamejb/JDETimerHome");
      }

      context.close();

      return method;

    } catch (NamingException e) {

      throw new AppException(INFRASTRUCTURE.ID_UNHANDLED, e);
    }
  }

  /**
   * Returns the timer's id associated with the current thread.
   *
   * @return The UniqueID timerid associated with the current thread.
   * @throws AppException Generic exception
   */
  public static long getID() throws AppException {

    TimerInfoData timerData = stTlEJBTimer.get();

    if (timerData != null) {

      // A return of 0 means no timer runs on this thread.
      return timerData.getTimerTask().taskID;
    }

    // No timer running in the current thread.
    return 0;
  }

  /**
   * Returns the userID associated with the timer in the current thread. Returns
   * null if none running.
   *
   * @return The userID.
   */
  public static String getUserID() {

    TimerInfoData timerData = stTlEJBTimer.get();

    if (timerData != null) {

      return timerData.getTimerTask().userID;
    }

    // No timer running in the current thread.
    return null;
  }

  /**
   * This returns true if a Timer has already been set in the current thread.
   *
   * @return true if a Timer already set, else false.
   */
  public static boolean isTimerTransaction() {

    TimerInfoData timerInfoData = stTlEJBTimer.get();

    if (timerInfoData != null) {

      // setTlEJBTimer never stores data with a null timer, so this is true whenever data is set.
      return timerInfoData.getEjbTimer() != null;
    }

    return false;
  }

}
