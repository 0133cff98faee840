package norvora.util.jms;

/**
 * Queue extension of {@link NorvoraDestinationMDB}.
 */
public abstract class NorvoraQueueMDB extends NorvoraDestinationMDB {

  // ___________________________________________________________________________
  // Auto-generated serial version UID
  private static final long serialVersionUID = 1L;

  // ___________________________________________________________________________
  /**
   * Check for message delivery
   *
   * @return <code>true</code> for error destination delivery, else
   *         <code>false</code>
   */
  protected abstract boolean isErrorDestination();

  // ___________________________________________________________________________
  /**
   * Error destination properties
   *
   * @return The sender type (the error queue counterpart to the message type)
   */
  protected abstract String getErrorDestinationName();
}
