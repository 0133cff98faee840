package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.timer.TimerTask;

import java.util.Date;

/** 
 * A remote method for starting a timer method according to the parameters in
 * the code below. Also includes management methods for retrieving timer
 * information and stopping timers.
 */
public interface TimerMethod extends TimerMethodBase {

  // ___________________________________________________________________________
  /**
   * This method will create a timer which runs at the specified delay and
   * interval.
   * 
   * @param delay
   *          The delay after which to execute the next task.  If this is less 
   * than or equal to 0 then the task is executed immediately.
   * @param period 
   *          The time in between each execution.
   * @param newTask
   *          The TimerTask object to be run.
   * 
   * @return   A unique ID for the timer.
   */
  public abstract long startTask(long delay, long period, TimerTask newTask);

  // ___________________________________________________________________________
  /**
   * This method will create a timer which runs once at the specified delay.
   * 
   * @param delay
   *          The delay after which the specified task should be executed. 
   * If this is less than or equal to 0 then the task is executed immediately.
   * @param newTask The TimerTask object to be run.
   * 
   * @return A unique ID for the timer.
   */
  public abstract long startTask(long delay, TimerTask newTask);

  // ___________________________________________________________________________
  /**
   * This method will create a timer which runs at the specified Date
   * interval.
   * 
   * @param startDate
   *          The date after which the task should be executed.
   *          If this is less than or equal to the current time then the task is
   *          executed immediately.
   * @param interval
   *          The time in between each execution of this task.
   * @param newTask
   *          The TimerTask object to be run.
   * 
   * @return   A unique ID for the timer.
   */
  public abstract long startTaskAtTime(Date startDate, long interval,
    TimerTask newTask);

  // ___________________________________________________________________________
  /**
   * This method will create a timer which runs once at the specified Date.
   * 
   * @param startDate
   *          The date at which the task should be executed.
   *          If this is less than or equal to the current time then the task is
   *          executed immediately.
   * @param newTask The TimerTask object to be run.
   * 
   * @return   A unique ID for the timer.
   */
  public abstract long startTaskAtTime(Date startDate, TimerTask newTask);

  // ___________________________________________________________________________
  /**
   * Return an array of all active timer IDs currently registered with the
   * timer bean.
   * 
   * @return 
   *        All the timer IDs that have been generated prior to the
   *        invocation.
   *        
   * @throws SvrRemoteException
   *        A runtime exception occurred.
   */
  public long[] getAllTimerIDs() throws SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Return the details of a given timer.
   * 
   * @param className
   *        The name of a timer which provides implementation for the interface
   *        defined in the timer bean. 
   * <p>If <code>null</code> is passed in 
   * for the parameter then all timers are addressed. If the class is passed
   * in without a timerID, then all timers associated with the class are
   * addressed.</p>
   * @param timerID
   *         The ID that has been allocated to the timer. 
   *         If -1 is passed in and the class is <code>null</code>, then all timers are
   *         addressed.
   * @return 
   *         The timers associated with the timer identified. 
   * If there is more than one timer (e.g. because only the class name has been
   * specified rather than the class and the timer ID) then there will be more 
   * than one timer in the results array.
   * @throws SvrRemoteException
   *         A runtime exception occurred.
   *         
   */
  public TimerTask[] getTimerDetails(String className, long timerID)
    throws SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Cancels a given timer. 
   * 
   * @param className
   *        The name of a timer which provides implementation for the interface
   *        defined in the timer bean. If <code>null</code> is passed in, then
   *        all timers are cancelled. If the class is passed
   *        in without a timerID, then all timers associated with the class are cancelled.
   * @param timerID
   *         The ID that has been allocated to the timer. 
   *         If -1 is passed in and the class is <code>null</code>, then all timers are
   *         cancelled.
   * @throws SvrRemoteException
   *         A runtime exception occurred.
   */
  public void cancel(String className, long timerID)
    throws SvrRemoteException;

  // ___________________________________________________________________________
  /**
   * Removes all previously registered timers running on the system.
   * @throws SvrRemoteException
   *         A runtime exception occurred.
   *
   */
  public void stopAllTimers() throws SvrRemoteException;
}
