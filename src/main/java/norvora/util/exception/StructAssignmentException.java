package norvora.util.exception;

import norvora.util.type.struct.Struct;

/**
 * Exception thrown when a Struct cannot be assigned-to from another Struct.
 */
public class StructAssignmentException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StructAssignmentException(Struct<?> to, Struct<?> from, Throwable e) {

    // The message reads "to.assign(from)" from both structs' toString, and e becomes the cause.
    super(String.format("%s.assign(%s)", to, from), e);
  }
  
}
