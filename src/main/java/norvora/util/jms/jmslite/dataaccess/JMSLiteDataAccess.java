package norvora.util.jms.jmslite.dataaccess;

import norvora.util.dataaccess.DataAccess;
import norvora.util.dataaccess.DataAccessFactory;
import norvora.util.dataaccess.DatabaseMetaData;
import norvora.util.dataaccess.ReadmultiOperation;
import norvora.util.exception.AppException;
import norvora.util.exception.InformationalException;

/**
 * Reads and writes the JMS Lite message table in the current transaction.
 */
public class JMSLiteDataAccess {

  /** The JMS Lite message table. */
  private static final String kTableName = "JMSLiteMessage";

  /** Oldest message first. */
  private static final String kOldestFirst = "jmsTimestamp, liteMessageID";

  /**
   * Package-private constructor: see {@link JMSLiteDataAccessFactory}.
   */
  JMSLiteDataAccess() {
  }

  /**
   * Inserts a message.
   *
   * @param messageDtls
   *          The message.
   * @throws AppException
   *           If the insert fails.
   * @throws InformationalException
   *           If the insert fails.
   */
  public void insert(final JMSLiteMessageDtls messageDtls)
    throws AppException, InformationalException {

    DataAccessFactory.newInstance(new DatabaseMetaData(
      DataAccess.kNoResultClass, JMSLiteMessageDtls.class,
      DataAccess.kNoArg2Class, DataAccess.kInsert, kTableName, "insert",
      !DataAccess.kPerformAuditing, null, !DataAccess.kUseOptimisticLocking))
      .execute(null, messageDtls);
  }

  /**
   * Reads the messages of one kind, oldest first, handing each one
   * (a {@link JMSLiteMessageDtls}) to the operation.
   *
   * @param key
   *          The kind of messages to read.
   * @param operation
   *          The operation on each message; it stops the read by returning
   *          false.
   * @throws AppException
   *           If the read or the operation fails.
   * @throws InformationalException
   *           If the read or the operation fails.
   */
  public void readAllByType(final DBToJmsIndicatorWrapper key,
    final ReadmultiOperation<?> operation)
    throws AppException, InformationalException {

    DataAccessFactory.newInstance(new DatabaseMetaData(
      JMSLiteMessageDtls.class, DBToJmsIndicatorWrapper.class,
      DataAccess.kNoArg2Class, DataAccess.kReadmulti, kTableName,
      "readAllByType", !DataAccess.kPerformAuditing, kOldestFirst,
      DataAccess.kNoWhereClause)).execute(null, key, operation, false);
  }

  /**
   * Converts a record read by {@link #readAllByType} into message details.
   *
   * @param record
   *          The record.
   * @return The message details.
   */
  public JMSLiteMessageDtls convert(final Object record) {
    return (JMSLiteMessageDtls) record;
  }

  /**
   * Removes a message.
   *
   * @param key
   *          The key of the message.
   * @throws AppException
   *           If the message is not found or the remove fails.
   * @throws InformationalException
   *           If the remove fails.
   */
  public void remove(final JMSLiteMessageKey key)
    throws AppException, InformationalException {

    DataAccessFactory.newInstance(new DatabaseMetaData(
      DataAccess.kNoResultClass, JMSLiteMessageKey.class,
      DataAccess.kNoArg2Class, DataAccess.kRemove, kTableName, "remove",
      !DataAccess.kPerformAuditing, null, !DataAccess.kUseOptimisticLocking))
      .execute(null, key);
  }
}
