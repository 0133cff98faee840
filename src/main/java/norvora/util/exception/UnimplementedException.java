package norvora.util.exception;

/**
 * Thrown when an overridden method is not implemented.
 * 
 */
public class UnimplementedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnimplementedException() {

    // Fixed message with no arguments.
    super("Unimplemented function");

  }
}
