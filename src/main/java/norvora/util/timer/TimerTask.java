package norvora.util.timer;

import norvora.util.type.DateTime;

import java.io.Serializable;

/**
 * The details of a timer task: the business method a timer runs on its
 * schedule, for which user, and with which argument. The task travels with
 * the timer (it is the info of an EJB timer), so it is serializable.
 */
public class TimerTask implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The timer ID, a Norvora unique ID set when the task is started. */
  public long taskID;

  /** The user the method runs as, set when the task is started. */
  public String userID;

  /** The fully qualified name of the business method to run. */
  public String methodName;

  /** The single argument of the method, or null for none; serializable. */
  public Object argument;

  /** The class name of the {@link TimerCallback} called on failure, or null. */
  public String errorHandlerName;

  /** The name of the timer, by which it can be cancelled or found. */
  public String timerName;

  /** When the task was started. */
  public DateTime creationTime;

  /** The first time the task runs, when started at a time. */
  public DateTime initialEventTime;

  /** The delay in milliseconds before the first run, when started so. */
  public long initialDelay;

  /** The milliseconds between runs; 0 or less for a single run. */
  public long interval;

  /**
   * @return The task's details, for the trace.
   */
  @Override
  public String toString() {
    return "TimerTask[" + taskID + ", " + timerName + ", " + methodName
      + ", user " + userID + ", interval " + interval + "]";
  }
}
