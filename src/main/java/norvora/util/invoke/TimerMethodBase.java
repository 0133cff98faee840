package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.timer.TimerTask;

import java.util.Date;

/**
 * The timer operations common to the remote ({@link TimerMethod}) and local
 * ({@link TimerMethodLocal}) views of the timer bean, as
 * {@link norvora.util.transaction.TimerInfo} uses them.
 */
public interface TimerMethodBase {

  /**
   * Creates a timer that runs the task after the delay and then at the
   * interval; once only if the interval is 0 or less.
   *
   * @param delay The delay in milliseconds.
   * @param period The milliseconds between runs.
   * @param newTask The task to run.
   * @return The ID of the timer.
   */
  long startTask(long delay, long period, TimerTask newTask);

  /**
   * Creates a timer that runs the task at the date and then at the interval;
   * once only if the interval is 0 or less.
   *
   * @param startDate The first run; a past date runs it at once.
   * @param interval The milliseconds between runs.
   * @param newTask The task to run.
   * @return The ID of the timer.
   */
  long startTaskAtTime(Date startDate, long interval, TimerTask newTask);

  /**
   * @return The IDs of all active timers.
   * @throws SvrRemoteException A runtime exception occurred.
   */
  long[] getAllTimerIDs() throws SvrRemoteException;

  /**
   * Returns the tasks of the timers named, or of the timer with the ID.
   *
   * @param className The timer name, or null to select by ID.
   * @param timerID The timer ID.
   * @return The tasks of the timers selected.
   * @throws SvrRemoteException A runtime exception occurred.
   */
  TimerTask[] getTimerDetails(String className, long timerID)
    throws SvrRemoteException;

  /**
   * Cancels the timers named, or the timer with the ID.
   *
   * @param className The timer name, or null to select by ID.
   * @param timerID The timer ID.
   * @throws SvrRemoteException A runtime exception occurred.
   */
  void cancel(String className, long timerID) throws SvrRemoteException;

  /**
   * Cancels all timers.
   *
   * @throws SvrRemoteException A runtime exception occurred.
   */
  void stopAllTimers() throws SvrRemoteException;
}
