package norvora.util.internal.misc.impl;

import norvora.util.audit.Audit;
import norvora.util.audit.AuditLogInterface;
import norvora.util.dataaccess.DataAccess;
import norvora.util.dataaccess.DataAccessFactory;
import norvora.util.dataaccess.DatabaseMetaData;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DateTime;

/**
 * The default audit writer, loaded by name by {@link Audit}: writes each
 * audited method call and data access as a row of the AUDITTRAIL table, in the
 * current transaction. The XML images are stored compacted
 * ({@link Audit#compactXML(String)}); when a data access has both a before and
 * an after image, the after image holds only the fields that changed
 * ({@link Audit#parseChangedAuditValues(String, String)}).
 */
public class StandardDatabaseAudit implements AuditLogInterface {

  /** The audit table. */
  private static final String kTableName = "AuditTrail";

  /**
   * Writes a method call row: no table name, operation or images.
   *
   * @param timeStamp time the method was called at.
   * @param userId id of the user.
   * @param programName name of the method.
   * @param tranType type of transaction.
   * @throws AppException the row cannot be written.
   * @throws InformationalException the row cannot be written.
   */
  @Override
  public void auditMethodCall(final DateTime timeStamp, final String userId,
      final String programName, final TransactionInfo.TransactionType tranType)
      throws AppException, InformationalException {

    final MethodCallDtls dtls = new MethodCallDtls();

    dtls.set(timeStamp, userId, programName, tranType);
    insert(dtls);
  }

  /**
   * Writes a data access row with the key, before and after images.
   *
   * @param timeStamp time of the access.
   * @param userId id of the user.
   * @param programName name of the calling method.
   * @param tranType type of the transaction.
   * @param schemaName name of the table accessed.
   * @param keyRepresentation key as audit XML, "" when none.
   * @param beforeRepresentation before image as audit XML, "" when none.
   * @param afterRepresentation after image as audit XML, "" when none.
   * @param operationType create, read, update or delete.
   * @throws AppException the row cannot be written.
   * @throws InformationalException the row cannot be written.
   */
  @Override
  public void auditDataAccessCall(final DateTime timeStamp,
      final String userId, final String programName,
      final TransactionInfo.TransactionType tranType, final String schemaName,
      final String keyRepresentation, final String beforeRepresentation,
      final String afterRepresentation, final OperationType operationType)
      throws AppException, InformationalException {

    final DataAccessDtls dtls = new DataAccessDtls();

    dtls.set(timeStamp, userId, programName, tranType);
    dtls.tableName = schemaName;
    dtls.operationType = operationType.toCompactRepresentation();
    dtls.keyData = Audit.compactXML(keyRepresentation);
    dtls.beforeData = Audit.compactXML(beforeRepresentation);
    dtls.afterData = Audit.compactXML(afterRepresentation);
    if (dtls.beforeData.length() != 0 && dtls.afterData.length() != 0) {
      dtls.afterData =
          Audit.parseChangedAuditValues(dtls.beforeData, dtls.afterData);
    }
    insert(dtls);
  }

  /**
   * Inserts an audit row through the framework's data access, unaudited.
   *
   * @param dtls the row; its public fields are the columns written.
   */
  private static void insert(final MethodCallDtls dtls)
      throws AppException, InformationalException {

    final DatabaseMetaData metaData = new DatabaseMetaData(
        DataAccess.kNoResultClass, dtls.getClass(), DataAccess.kNoArg2Class,
        DataAccess.kInsert, kTableName, "insert", !DataAccess.kPerformAuditing,
        null, !DataAccess.kUseOptimisticLocking);

    DataAccessFactory.newInstance(metaData).execute(null, dtls);
  }

  /**
   * The columns of a method call row.
   */
  public static class MethodCallDtls {

    /** Time of the call. */
    public DateTime timeEntered;

    /** The user (custom user id or program user). */
    public String userName;

    /** The method called. */
    public String programName;

    /** Compact transaction type (B, O, D, T). */
    public char transactionType;

    /**
     * Sets the columns common to every audit row.
     *
     * @param timeStamp time of the call.
     * @param userId the user.
     * @param program the method.
     * @param tranType the transaction type.
     */
    void set(final DateTime timeStamp, final String userId,
        final String program, final TransactionInfo.TransactionType tranType) {
      timeEntered = timeStamp;
      userName = userId;
      programName = program;
      transactionType = tranType.toCompactRepresentation();
    }
  }

  /**
   * The columns of a data access row.
   */
  public static class DataAccessDtls extends MethodCallDtls {

    /** The table accessed. */
    public String tableName;

    /** Compact operation type (C, R, U, D). */
    public char operationType;

    /** The key, compacted audit XML. */
    public String keyData;

    /** The before image, compacted audit XML. */
    public String beforeData;

    /** The after image (changed fields only for an update), compacted. */
    public String afterData;
  }
}
