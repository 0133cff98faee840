package norvora.common.util.xml.dom;

/**
 * Raised when an XML document cannot be read, parsed or converted.
 */
public class DOMException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception for the problem that caused it.
   *
   * @param cause The parser or I/O problem.
   */
  public DOMException(final Throwable cause) {
    super(cause);
  }
}
