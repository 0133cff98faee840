package norvora.util.type;

/**
 * This class is used as an OUT parameter in FACADE, BIZOBJ and CODETABLE methods.
 * It is used to indicate whether an operation resulted in a record being
 * found or not.
 *
 */
public class NotFoundIndicator {

  /** NotFoundIndicator field */
  private boolean notFound;

  /**
   * set holder value
   *
   * @param value to set
   */
  public void setNotFound(boolean value) {

    this.notFound = value;
  }

  /**
   * check if record was found
   *
   * @return true if the record was not found
   */
  public boolean isNotFound() {
    // Defaults to false, so a new indicator reports a found record until setNotFound(true) is
    // called.
    return notFound;

  }

}
