package norvora.util.jms;

/**
 * Topic extension of {@link NorvoraDestinationMDB}.
 */
public abstract class NorvoraTopicMDB extends NorvoraDestinationMDB {

  // ___________________________________________________________________________
  // Auto-generated serial version UID
  private static final long serialVersionUID = 1L;

}
