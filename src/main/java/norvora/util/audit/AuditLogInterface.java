package norvora.util.audit;

import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DateTime;

/**
 * logger interface.
 *
 */
public interface AuditLogInterface {

  // ___________________________________________________________________________
  /**
   * Write a method call audit trail to the logging system.
   *
   * @param timeStamp time the method was called at.
   * @param userId id of the user.
   * @param programName name of the method to record.
   * @param tranType type of transaction.
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  void auditMethodCall(DateTime timeStamp, String userId,
      String programName, TransactionInfo.TransactionType tranType)
      throws AppException, InformationalException;

  // ___________________________________________________________________________
  /**
   * Write a data access audit trail to the logging system.
   *
   * @param timeStamp time of the access.
   * @param userId id of the user.
   * @param programName program name the calling method.
   * @param tranType type of the transaction.
   * @param schemaName name of the schema.
   * @param keyRepresentation key of the object.
   * @param beforeRepresentation before image of the object.
   * @param afterRepresentation after image of the object.
   * @param operationType operation type, of type CRUD.
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  void auditDataAccessCall(DateTime timeStamp, String userId,
      String programName, TransactionInfo.TransactionType tranType,
      String schemaName,
      String keyRepresentation, String beforeRepresentation,
      String afterRepresentation, OperationType operationType)
      throws AppException, InformationalException;

  // ___________________________________________________________________________
  /**
   * Type safe enumeration.
   *
   */
  public static final class OperationType {

    // _________________________________________________________________________
    /**
     * enumeration of valid values.
     */
    public static final OperationType kCreate =
        new OperationType(OperationType.kCreateInternal);

    public static final OperationType kRead =
        new OperationType(OperationType.kReadInternal);

    public static final OperationType kUpdate =
        new OperationType(OperationType.kUpdateInternal);

    public static final OperationType kDelete =
        new OperationType(OperationType.kDeleteInternal);

    // ___________________________________________________________________________
    /**
     * Write a string representation of the enum.
     *
     * @return string representation of the enum.
     */
    @Override
    public String toString() {
      // Returns the lowercase word, for example "update" for kUpdate.
      return opType;
    }

    /**
     * get a compact or short representation of the audit type.
     *
     * @return The compact audit type.
     */
    public char toCompactRepresentation() {
      // By default the character will be set to "Other"
      char ch = 'O';
      // The constructor is private and the class is final, so only the four constants exist. Their
      // strings all differ, so at most one check matches, and 'O' is kept only when none does.
      if (kCreateInternal.equals(opType)) {
        ch = 'C';
      }

      if (kReadInternal.equals(opType)) {
        ch = 'R';
      }

      if (kUpdateInternal.equals(opType)) {
        ch = 'U';
      }

      if (kDeleteInternal.equals(opType)) {
        ch = 'D';
      }

      return ch;
    }

    // _________________________________________________________________________
    /**
     * Used during instantiation and only accessible from within this class.
     *
     * @param operationType equivalent string for the operation type.
     */
    private OperationType(final String operationType) {
      opType = operationType;
    }

    // _________________________________________________________________________
    /**
     * Two operation types are equal when their string representations match.
     */
    @Override
    public boolean equals(final Object rightHandSide) {

      // Equality is by string rather than identity. instanceof also makes a null argument return
      // false.
      if (!(rightHandSide instanceof OperationType)) {
        return false;
      }

      return opType.equals(((OperationType) rightHandSide).opType);
    }

    // _________________________________________________________________________
    /**
     * Return the hashcode for this operation type.
     *
     *
     * @return A hash code for this operation.
     *
     */
    @Override
    public int hashCode() {
      // Hashes the same string that equals compares, so equal types always give equal hash codes.
      return opType.hashCode();
    }

    // _________________________________________________________________________
    /**
     * String representation of the operation type.
     */
    private final String opType;

    // _________________________________________________________________________
    /**
     * internal definition of a "create" operation.
     */
    private static final String kCreateInternal = "create";

    /**
     * internal definition of a "read" operation.
     */
    private static final String kReadInternal = "read";

    /**
     * internal definition of a "update" operation.
     */
    private static final String kUpdateInternal = "update";

    /**
     * internal definition of a "delete" operation.
     */
    private static final String kDeleteInternal = "delete";
  }

}
