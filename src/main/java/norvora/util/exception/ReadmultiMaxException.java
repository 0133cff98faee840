/*
 * Unchecked exception that takes no arguments and passes only the
 * INFRASTRUCTURE.RUN_ID_READMULTI_MAX entry to its superclass.
 */
package norvora.util.exception;

import norvora.util.message.INFRASTRUCTURE;

public class ReadmultiMaxException extends AppRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor. 
   */
  public ReadmultiMaxException() {

    super(INFRASTRUCTURE.RUN_ID_READMULTI_MAX);

  }
}
