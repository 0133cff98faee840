package norvora.util.audit;

import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DateTime;

/**
 * A null audit logging implementation.
 *
 */
public class DisabledAudit implements AuditLogInterface {

  /**
   *
   * Default constructor
   */
  public DisabledAudit() {
    // empty
  }

  // ___________________________________________________________________________
  /**
   * No operation.
   *
   * @param timeStamp An {@link DateTime} indicating the time of the auditable
   *          method.
   * @param userId A {@link String} indicating the id of the user calling the
   *          auditable method.
   * @param programName A {@link String} indicating the name of the calling
   *          method.
   * @param tranType A {@link TransactionInfo.TransactionType} indicating the
   *          type of the transaction.
   */
  @Override
  public void auditMethodCall(final DateTime timeStamp, final String userId,
      final String programName,
      final TransactionInfo.TransactionType tranType) {
    // empty.
  }

  // ___________________________________________________________________________
  /**
   * No operation.
   *
   * @param timeStamp An {@link DateTime} indicating the time of the auditable
   *          method.
   * @param userId A {@link String} indicating the id of the user calling the
   *          auditable method.
   * @param programName A {@link String} indicating the name of the calling
   *          method.
   * @param tranType A {@link TransactionInfo.TransactionType} indicating the
   *          type of the transaction.
   * @param tableName A {@link String} indicating the table which was accessed.
   * @param keyRepresentation The key representation for the data being accessed.
   * @param beforeRepresentation The before image representation for the data
   *          being accessed.
   * @param afterRepresentation The after image representation for the data being
   *          accessed.
   * @param operationType An {@link OperationType} indicating the operation type.
   */
  @Override
  public void auditDataAccessCall(final DateTime timeStamp,
      final String userId, final String programName,
      final TransactionInfo.TransactionType tranType,
      final String tableName, final String keyRepresentation,
      final String beforeRepresentation, final String afterRepresentation,
      final OperationType operationType) {
    // empty.
  }

}
