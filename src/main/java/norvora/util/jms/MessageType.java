package norvora.util.jms;

/**
 * A typesafe enum for message types that are sent to workflow message driven
 * beans for processing.
 */
public final class MessageType {

  private final String messageType;

  private final int hashCode; // cached since a final.

  public final static MessageType kWorkflowEnactment = new MessageType(
    "WorkflowEnactment");

  public final static MessageType kDPEnactment = new MessageType(
    "DPEnactment");

  /**
   * The name is "WorkflowActivity", matching JMSConstants.kActivityQueueName, not the field name.
   */
  public final static MessageType kActivityExecution = new MessageType(
    "WorkflowActivity");

  public final static MessageType kInvalidateCache = new MessageType(
    "InvalidateCache");

  private MessageType(String theMessageType) {
    messageType = theMessageType;
    // A null name fails here with a NullPointerException.
    hashCode = theMessageType.hashCode();
  }

  public String toString() {
    return messageType;
  }

  public boolean equals(Object rightHandSide) {
    if (!(rightHandSide instanceof MessageType)) {
      return false;
    }
    String rhsAsAString = ((MessageType) rightHandSide).messageType;
    return messageType.equals(rhsAsAString);
  }

  // compares against the plain message type name
  public boolean equals(String rightHandSide) {
    // This is an overload, not an override, so collections and equals(Object) never treat a
    // MessageType as equal to a String.
    return messageType.equals(rightHandSide);
  }

  public int hashCode() {
    return hashCode;
  }

}
