package norvora.util.jmx.internal;

import java.util.UUID;

/**
 * A call in flight: who made it, what it runs, when it started and the call
 * it was made within.
 */
public class InFlightData {

  /** The user who made the call. */
  private final String username;

  /** The method or SQL statement run. */
  private final String target;

  /** When the call started, in milliseconds. */
  private final long timeStarted = System.currentTimeMillis();

  /** The call this one was made within, null for a top-level call. */
  private volatile UUID parent;

  /**
   * Creates the data of a call starting now.
   *
   * @param usernameIn The user who made the call.
   * @param targetIn The method or SQL statement run.
   */
  public InFlightData(final String usernameIn, final String targetIn) {
    username = usernameIn;
    target = targetIn;
  }

  /**
   * @return The user who made the call.
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return The method or SQL statement run.
   */
  public String getTarget() {
    return target;
  }

  /**
   * @return When the call started, in milliseconds.
   */
  public long getTimeStarted() {
    return timeStarted;
  }

  /**
   * @return The call this one was made within, null for a top-level call.
   */
  public UUID getParent() {
    return parent;
  }

  /**
   * @param parentIn The call this one was made within.
   */
  void setParent(final UUID parentIn) {
    parent = parentIn;
  }
}
