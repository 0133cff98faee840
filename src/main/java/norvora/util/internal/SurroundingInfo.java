package norvora.util.internal;

import norvora.util.exception.InformationalManager;
import norvora.util.transaction.SQLQueryCacheMulti;
import norvora.util.transaction.SQLQueryCacheSingle;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DateTime;

import java.sql.Connection;
import java.util.HashMap;

import javax.transaction.Transaction;

/**
 * Holds the state of a thread's transaction that is put aside while another
 * transaction runs, so that it can be re-instated afterwards: either a
 * suspended JTA transaction with its connection and caches, or a complete
 * backed up {@link TransactionInfo}.
 */
public final class SurroundingInfo {

  private TransactionInfo transactionInfo;

  private InformationalManager informationalManager;

  private final HashMap<Object, Object> applicationHooks;

  private long programTimeStamp;

  private boolean sqlQueryCacheEnabled;

  private long underlyingProgramTimeStamp;

  private final Connection databaseConnection;

  private DateTime businessDateTime;

  private StubbedDeferredProcessMethodCalls stubbedDeferredProcessMethodCalls;

  private Integer threadIdentifier;

  private String custUserID;

  private Transaction transaction;

  private SQLQueryCacheSingle sqlQueryCacheSingle;

  private SQLQueryCacheMulti sqlQueryCacheMulti;

  /**
   * Holds the state of a suspended transaction.
   *
   * @param connection The connection of the suspended transaction.
   * @param suspendedTransaction The suspended transaction.
   * @param cacheSingle The single row query cache of the transaction.
   * @param cacheMulti The multi row query cache of the transaction.
   * @param hooks The application hooks of the transaction.
   */
  public SurroundingInfo(final Connection connection,
    final Transaction suspendedTransaction,
    final SQLQueryCacheSingle cacheSingle,
    final SQLQueryCacheMulti cacheMulti,
    final HashMap<Object, Object> hooks) {
    databaseConnection = connection;
    transaction = suspendedTransaction;
    sqlQueryCacheSingle = cacheSingle;
    sqlQueryCacheMulti = cacheMulti;
    applicationHooks = hooks;
  }

  /**
   * Holds the complete state of a backed up transaction info.
   *
   * @param info The transaction info.
   * @param manager The informational manager.
   * @param hooks The application hooks.
   * @param timeStamp The program time stamp.
   * @param cacheEnabled Whether the SQL query cache is enabled.
   * @param underlyingTimeStamp The underlying (raw server) time stamp.
   * @param connection The database connection.
   * @param bizDateTime The business date time.
   * @param stubbedCalls The stubbed deferred process calls.
   * @param threadID The thread identifier.
   * @param customUserID The custom user identifier.
   */
  public SurroundingInfo(final TransactionInfo info,
    final InformationalManager manager, final HashMap<Object, Object> hooks,
    final long timeStamp, final boolean cacheEnabled,
    final long underlyingTimeStamp, final Connection connection,
    final DateTime bizDateTime,
    final StubbedDeferredProcessMethodCalls stubbedCalls,
    final Integer threadID, final String customUserID) {
    transactionInfo = info;
    informationalManager = manager;
    applicationHooks = hooks;
    programTimeStamp = timeStamp;
    sqlQueryCacheEnabled = cacheEnabled;
    underlyingProgramTimeStamp = underlyingTimeStamp;
    databaseConnection = connection;
    businessDateTime = bizDateTime;
    stubbedDeferredProcessMethodCalls = stubbedCalls;
    threadIdentifier = threadID;
    custUserID = customUserID;
  }

  /** @return The transaction info. */
  public TransactionInfo getTransactionInfo() {
    return transactionInfo;
  }

  /** @return The informational manager. */
  public InformationalManager getInformationalManager() {
    return informationalManager;
  }

  /** @return The application hooks. */
  public HashMap<Object, Object> getApplicationHooks() {
    return applicationHooks;
  }

  /** @return The program time stamp. */
  public long getProgramTimeStamp() {
    return programTimeStamp;
  }

  /** @return Whether the SQL query cache is enabled. */
  public boolean isSQLQueryCacheEnabled() {
    return sqlQueryCacheEnabled;
  }

  /** @return The underlying (raw server) time stamp. */
  public long getUnderlyingProgramTimeStamp() {
    return underlyingProgramTimeStamp;
  }

  /** @return The database connection. */
  public Connection getDatabaseConnection() {
    return databaseConnection;
  }

  /** @return The business date time. */
  public DateTime getBusinessDateTime() {
    return businessDateTime;
  }

  /** @return The stubbed deferred process calls. */
  public StubbedDeferredProcessMethodCalls getStubbedDeferredProcessMethodCalls() {
    return stubbedDeferredProcessMethodCalls;
  }

  /** @return The thread identifier. */
  public Integer getThreadIdentifier() {
    return threadIdentifier;
  }

  /** @return The custom user identifier. */
  public String getCustUserID() {
    return custUserID;
  }

  /** @return The suspended transaction. */
  public Transaction getTransaction() {
    return transaction;
  }

  /** @return The single row query cache. */
  public SQLQueryCacheSingle getSQLQueryCacheSingle() {
    return sqlQueryCacheSingle;
  }

  /** @return The multi row query cache. */
  public SQLQueryCacheMulti getSQLQueryCacheMulti() {
    return sqlQueryCacheMulti;
  }
}
