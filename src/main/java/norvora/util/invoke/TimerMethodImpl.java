/*
 * Schedules timer tasks on the container's timer service and lets callers list, look up and cancel
 * them by task class name or by timer id. Where both are given, a non-empty class name always
 * takes precedence and the id is ignored. Lookups and cancels delegate to TimerInfo, and any
 * AppException it raises reaches the remote caller as an SvrRemoteException. Each method fetches
 * the timer service afresh from the session context instead of keeping it in a field.
 */
package norvora.util.invoke;

import norvora.util.exception.AppException;
import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.HandleException;
import norvora.util.internal.NorvoraSessionBean;
import norvora.util.resources.StringUtil;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TimerInfo;
import norvora.util.transaction.TransactionInfo;

import java.util.Date;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * The timer bean ("JDETimer", looked up as <code>curamejb/JDETimerHome</code>
 * or through its local view): creates EJB timers on the container's
 * {@link TimerService} with the {@link TimerTask} as their info; on expiry the
 * container calls {@link NorvoraSessionBean#ejbTimeout(Timer)}, which runs the
 * task's business method.
 */
@Stateless(name = "JDETimer")
@Remote(TimerMethod.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class TimerMethodImpl extends NorvoraSessionBean
  implements TimerMethod, TimerMethodLocal {

  /**
   * @return <code>kOther</code>, the transaction type of timer tasks.
   */
  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    return TransactionInfo.TransactionType.kOther;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long startTask(final long delay, final long period,
    final TimerTask newTask) {

    // A period of zero or less makes a single-action timer: startTask(5000, 0, task) fires once
    // after five seconds, while a period of 60000 then repeats it every minute.
    if (period <= 0) {
      getTimerService().createTimer(delay, newTask);
    } else {
      getTimerService().createTimer(delay, period, newTask);
    }
    // The id returned is the task's own taskID, not anything read from the Timer just created.
    return newTask.taskID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long startTask(final long delay, final TimerTask newTask) {
    // Period 0 routes this overload to the single-action branch.
    return startTask(delay, 0, newTask);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long startTaskAtTime(final Date startDate, final long interval,
    final TimerTask newTask) {

    // Same rule as startTask: an interval of zero or less fires once at startDate.
    if (interval <= 0) {
      getTimerService().createTimer(startDate, newTask);
    } else {
      getTimerService().createTimer(startDate, interval, newTask);
    }
    return newTask.taskID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long startTaskAtTime(final Date startDate, final TimerTask newTask) {
    return startTaskAtTime(startDate, 0, newTask);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long[] getAllTimerIDs() throws SvrRemoteException {
    try {
      return TimerInfo.getAllTimerIDs(getTimerService());
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e, null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TimerTask[] getTimerDetails(final String className,
    final long timerID) throws SvrRemoteException {

    try {
      if (!StringUtil.isNullOrEmpty(className)) {
        // A non-empty class name may match several timers, hence the array result.
        return TimerInfo.getTimerDetails(getTimerService(), className);
      }
      final TimerTask task = TimerInfo.getTimerDetails(getTimerService(),
        timerID);
      // No matching timer yields an empty array rather than null, so callers can loop over the
      // result directly.
      return task == null ? new TimerTask[0] : new TimerTask[] {task};
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e, null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cancel(final String className, final long timerID)
    throws SvrRemoteException {

    try {
      if (!StringUtil.isNullOrEmpty(className)) {
        // The timer id is ignored here.
        TimerInfo.cancel(getTimerService(), className);
      } else {
        TimerInfo.cancel(getTimerService(), timerID);
      }
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e, null);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopAllTimers() {
    // Each timer the service reports is cancelled, whatever task it carries.
    for (final Timer timer : getTimerService().getTimers()) {
      timer.cancel();
    }
  }

  /**
   * @return The timer service of this bean.
   */
  private TimerService getTimerService() {
    return getSessionContext().getTimerService();
  }
}
