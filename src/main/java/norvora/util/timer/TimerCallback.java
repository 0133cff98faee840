package norvora.util.timer;

/**
 * Handles the failure of a timer task's method. An implementation is named by
 * {@link TimerTask#errorHandlerName} and created through
 * {@link TimerCallbackFactory}.
 */
public interface TimerCallback {

  /**
   * Called when a run of the timer task failed.
   *
   * @param exception The failure.
   * @param task The timer task whose method failed.
   */
  void handleError(Exception exception, TimerTask task);
}
