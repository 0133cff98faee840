package norvora.util.internal.mbean;

import norvora.util.exception.AppException;
import norvora.util.exception.LocalisableString;
import norvora.util.jmx.NorvoraMBeanAbstract;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * This implementation of the {@link NorvoraServerCoreStatsMBean} class represents
 * the top level - or entry point - interface to 'core' Cúram statistics.
 * <p>
 * All the core server statistics are defined in this class.
 * <p>
 * Add new statistics to this interface as required.
 */
public class NorvoraServerCoreStats extends NorvoraMBeanAbstract implements
  NorvoraServerCoreStatsMBean {

  /** Constant for converting nanoseconds to millisecond. */
  private static final float kNanoToMilliFactor = 1000000f;

  /** The most recently created instance, used by the static entry points. */
  private static volatile NorvoraServerCoreStats stInstance;

  /** In flight BPO meta data */
  private static final String[] kInFlightBpoMethodItemNames = new String[] {
    "UUID", "Parent UUID", "Username", "Method", "Elapsed Time(ms)"
  };

  /** In flight BPO meta data */
  private static final String[] kInFlightBpoMethodItemDescriptions =
    new String[] {
      "The unique identifier of this request",
      "The unique identifier of this request's parent", "The username",
      "The name of the method being invoked",
      "The time elapsed in milliseconds since this request has been initiated"
    };

  /** In flight BPO meta data */
  private static final OpenType[] kInFlightBpoMethodItemTypes = new OpenType[] {
    SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
    SimpleType.LONG
  };

  /** In flight SQL meta data */
  private static final String[] kInFlightSqlItemNames = new String[] {
    "UUID", "Parent UUID", "Username", "SQL", "Elapsed Time(ms)"
  };

  /** In flight SQL meta data */
  private static final String[] kInFlightSqlItemDescriptions = new String[] {
    "The unique identifier of this request",
    "The unique identifier of this request's parent", "The username",
    "The SQL statement being invoked",
    "The time elapsed in milliseonds since this request has been initiated"
  };

  /** In flight SQL meta data */
  private static final OpenType[] kInFlightSqlItemTypes = new OpenType[] {
    SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
    SimpleType.LONG
  };

  /** used to obtain query cache metrics type, misses and hits. */
  private static final String[] kQueryCacheItemNames = new String[] {
    "Query cache type", "Misses", "Hits"
  };

  /** used to obtain query cache item descriptions */
  private static final String[] kQueryCacheItemDescriptions = new String[] {
    "The type of the query cache", "The number of misses to the cache",
    "The number of hits to the cache"
  };

  /** used to obtain query cache item types */
  private static final OpenType[] kQueryCacheItemTypes = new OpenType[] {
    SimpleType.STRING, SimpleType.LONG, SimpleType.LONG
  };

  /** Used to obtain bpo names values */
  private static final String[] kBpoMethodItemNames =
    new String[] {
      "Username", "BPO Method", "Elapsed Time(ms)", "Invocations", "Errors",
      "Min Elapsed Time(ms)", "Max Elapsed Time(ms)",
      "Std Deviation Elapsed Time(ms)"
    };

  /** used to obtain methods descriptions */
  private static final String[] kBpoMethodItemDescriptions =
    new String[] {
      "The username", "The name of the BPO method",
      "The average response time in milliseconds for this BPO method",
      "The number of invocations of this BPO method",
      "The number of exceptions thrown by this method",
      "The minimum elapsed time in milliseconds for an execution of this method",
      "The maximum elapsed time in milliseconds for an execution of this method",
      "The standard deviation of the elapsed time in milliseconds for an execution of this method"
    };

  /** used to obtain bpo method open types */
  private static final OpenType[] kBpoMethodItemTypes = new OpenType[] {
    SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
    SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG
  };

  /** Used to obtain sql names values */
  private static final String[] kSQLItemNames =
    new String[] {
      "Username", "SQL Text", "Executions", "Elapsed Time(ms)",
      "Rows Returned", "Query Cache Hit Ratio", "Min Elapsed Time(ms)",
      "Max Elapsed Time(ms)", "Std Deviation Elapsed Time(ms)",
      "Min Rows Returned", "Max Rows Returned",
      "Std Deviation Rows Returned"
    };

  /** Used to obtain sql batch names values */
  private static final String[] kSQLBatchItemNames =
    new String[] {
      "Username", "Batch Name", "Executions", "Elapsed Time(ms)",
      "Statements", "Min Elapsed Time(ms)", "Max Elapsed Time(ms)",
      "Std Deviation Elapsed Time(ms)", "Min Statements", "Max Statements",
      "Std Deviation Statements"
    };

  /** used to obtain sql table descriptions */
  private static final String[] kSQLItemDescriptions =
    new String[] {
      "The username", "The SQL statment that is executed",
      "The total number of times the statement has been executed including database and query cache hits",
      "The average elapsed time in milliseconds to execute the statement which hits the database",
      "The average number of rows returned by the statement",
      "The percentage of query cache hits",
      "The minimum elapsed time in milliseconds for an execution against the database",
      "The maximum elapsed time in milliseconds for an execution against the database",
      "The standard deviation of the elapsed time in milliseconds for an execution against the database",
      "The minimum number of rows returned by the statement",
      "The maximum number of rows returned by the statement",
      "The standard deviation for the number of rows returned by the statement"
    };

  /** used to obtain batch sql table descriptions */
  private static final String[] kSQLBatchItemDescriptions =
    new String[] {
      "The username", "The batch that is executed",
      "The total number of times the batch has been executed",
      "The average elapsed time in milliseconds to execute the batch",
      "The average number of statements in a batch execution",
      "The minimum elapsed time in milliseconds for an execution",
      "The maximum elapsed time in milliseconds for an execution",
      "The standard deviation of the elapsed time in milliseconds",
      "The minimum number of statements in a batch execution",
      "The maximum number of statements in a batch execution",
      "The standard deviation for the number of statements in a batch execution"
    };

  /** used to obtain statement types */
  private static final OpenType[] kSQLItemTypes =
    new OpenType[] {
      SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.FLOAT,
      SimpleType.FLOAT, SimpleType.LONG, SimpleType.FLOAT, SimpleType.FLOAT,
      SimpleType.FLOAT, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG
    };

  /** used to obtain statement batch types */
  private static final OpenType[] kSQLBatchItemTypes =
    new OpenType[] {
      SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.FLOAT,
      SimpleType.FLOAT, SimpleType.FLOAT, SimpleType.FLOAT, SimpleType.FLOAT,
      SimpleType.LONG, SimpleType.LONG, SimpleType.LONG
    };

  /** used to obtain exception item names */
  private static final String[] kExceptionItemNames = new String[] {
    "Username", "Catalog Entry", "Occurences"
  };

  /** used to obtain exception item descriptions */
  private static final String[] kExceptionItemDescription = new String[] {
    "The username", "The catalog entry", "The number of occurences of this exception"
  };

  /** used to obtain exception item types */
  private static final OpenType[] kExceptionItemTypes = new OpenType[] {
    SimpleType.STRING, SimpleType.STRING, SimpleType.LONG
  };

  /** In case something goes wrong */
  private static final LocalisableString kMbeanProcessingFailedMessage = new LocalisableString(
    INFRASTRUCTURE.LOG_ID_MBEAN_PROCESSING_FAILED);

  /** - In flight Bpo Method Row Type */
  private static CompositeType stInFlightBpoMethodRowType;

  /** - In flight Bpo method tabular Type */
  private static TabularType stInFlightBpoMethodTabularType;

  /** - In flight SQL Row Type */
  private static CompositeType stInFlightSqlRowType;

  /** - In flight SQL tabular Type */
  private static TabularType stInFlightSqlTabularType;

  /** - Row type. */
  private static CompositeType stQueryCacheRowType;

  /** - Tabular type. */
  private static TabularType stQueryCacheTabularType;

  /** - Bpo Method Row Type */
  private static CompositeType stBpoMethodRowType;

  /** - Bpo method tabular Type */
  private static TabularType stBpoMethodTabularType;

  /** - SQL method Row Type */
  private static CompositeType stSQLRowType;

  /** - SQL method tabular Type */
  private static TabularType stSQLTabularType;

  /** - SQL batch Row Type */
  private static CompositeType stSQLBatchRowType;

  /** - SQL batch tabular Type */
  private static TabularType stSQLBatchTabularType;

  /** - Exceptional Row Type */
  private static CompositeType stExceptionRowType;

  /** - Exceptional tabular Type */
  private static TabularType stExceptionTabularType;

  static {
    try {
      stQueryCacheRowType = new CompositeType("QueryCacheType",
        "Query cache statistics", kQueryCacheItemNames,
        kQueryCacheItemDescriptions, kQueryCacheItemTypes);

      // Rows are indexed by the cache type name alone. The two fixed rows built in
      // getQueryCacheStats must therefore keep distinct names.
      stQueryCacheTabularType = new TabularType("QueryCacheStats",
        "Query cache statistics", stQueryCacheRowType, new String[] {
          kQueryCacheItemNames[0]
        });

      stSQLRowType = new CompositeType("SQLStatsType", "SQL statistics",
        kSQLItemNames, kSQLItemDescriptions, kSQLItemTypes);

      // Rows are indexed by username key plus SQL text. Each user's data is keyed by statement
      // text, so every pair is unique, and the same statement appears once per user key and once
      // more under "-". TabularDataSupport.put rejects a second row with an equal index.
      stSQLTabularType = new TabularType("SQLStats", "SQL statistics",
        stSQLRowType, new String[] {
          kSQLItemNames[0], kSQLItemNames[1]
        });

      stSQLBatchRowType = new CompositeType("SQLBatchStatsType",
        "SQL batch statistics", kSQLBatchItemNames, kSQLBatchItemDescriptions,
        kSQLBatchItemTypes);

      stSQLBatchTabularType = new TabularType("SQLBatchStats",
        "SQL batch statistics", stSQLBatchRowType, new String[] {
          kSQLBatchItemNames[0], kSQLBatchItemNames[1]
        });

      stBpoMethodRowType = new CompositeType("BPOMethodStatsType",
        "BPO Methods Statistics", kBpoMethodItemNames, kBpoMethodItemDescriptions,
        kBpoMethodItemTypes);

      stBpoMethodTabularType = new TabularType("BPOMethods",
        "BPO Methods Statistics", stBpoMethodRowType, new String[] {
          kBpoMethodItemNames[0], kBpoMethodItemNames[1]
        });

      stInFlightBpoMethodRowType = new CompositeType(
        "InFlightBpoMethodStatsType", "In Flight BPO Method statistics",
        kInFlightBpoMethodItemNames, kInFlightBpoMethodItemDescriptions,
        kInFlightBpoMethodItemTypes);

      // In-flight rows are indexed by the request UUID only, because each UUID identifies exactly
      // one running request.
      stInFlightBpoMethodTabularType = new TabularType("InFLightBpoMethodStats",
        "In Flight BPO Method statistics", stInFlightBpoMethodRowType,
        new String[] {
          kInFlightBpoMethodItemNames[0]
        });

      stInFlightSqlRowType = new CompositeType("InFlightSqlStatsType",
        "In Flight SQL statistics", kInFlightSqlItemNames,
        kInFlightSqlItemDescriptions, kInFlightSqlItemTypes);

      stInFlightSqlTabularType = new TabularType("InFlightSqlStats",
        "In Flight SQL statistics", stInFlightSqlRowType, new String[] {
          kInFlightSqlItemNames[0]
        });

      stExceptionRowType = new CompositeType("ExceptionStatsType",
        "Exception statistics", kExceptionItemNames, kExceptionItemDescription,
        kExceptionItemTypes);

      // Exception rows are indexed by username key plus catalog entry.
      stExceptionTabularType = new TabularType("Exceptions",
        "Exception statistics", stExceptionRowType, new String[] {
          kExceptionItemNames[0], kExceptionItemNames[1]
        });

    } catch (final OpenDataException e) {
      // When any type fails to build, it stays null, and so do all the types built after it in
      // this block. The getters check for null and return null instead of a table, so a failure
      // here surfaces only in this log entry.
      Trace.kTopLevelLogger.error(kMbeanProcessingFailedMessage, e);
    }
  }

  /** Whether SQL statement statistics are collected. */
  private volatile boolean sqlStatsCollectionEnabled;

  /** These data are tokenised by username. */
  private final Map<String, SQLStatsData> perUserSQLData =
    new ConcurrentHashMap<String, SQLStatsData>();

  /** These data are tokenised by username. */
  private final Map<String, SQLBatchStatsData> perUserSQLBatchData =
    new ConcurrentHashMap<String, SQLBatchStatsData>();

  /** These data are tokenised by username. */
  private final Map<String, BPOMethodStatsData> perUserBPOMethodData =
    new ConcurrentHashMap<String, BPOMethodStatsData>();

  /** These data are tokenised by username */
  private final Map<String, ExceptionStatsData> perUserExceptionData =
    new ConcurrentHashMap<String, ExceptionStatsData>();

  /** Query cache data. */
  private final QueryCacheStatsData queryCacheData = new QueryCacheStatsData();

  /**
   * Creates new <code>NorvoraServerCoreStats</code> instance.
   */
  public NorvoraServerCoreStats() {
    // Registers this instance as the target of the static add and increment methods.
    stInstance = this;
  }

  protected void initialize() {
    // The flag is read once here. Later changes reach it only through handleConfigurationChange.
    sqlStatsCollectionEnabled = this.context.getConfiguration().getBoolean(
      "norvora.jmx.sql_statement_statistics_enabled");
  }

  protected void handleConfigurationChange(final Object propertyId) {

    if (Trace.kTopLevelLogger.isDebugEnabled()) {
      Trace.kTopLevelLogger.debug("handleConfigurationChange() called. Property: "
        + propertyId
        + " New value: "
        + NorvoraServerCoreStats.this.patternUsername);
    }
    // Only this property matters here. The SQL data is cleared before the flag is reread, so
    // re-enabling collection starts from empty tables instead of mixing in samples from before the
    // change.
    if ("norvora.jmx.sql_statement_statistics_enabled".equals(propertyId)) {
      perUserSQLData.clear();
      this.sqlStatsCollectionEnabled = this.context.getConfiguration().getBoolean(
        "norvora.jmx.sql_statement_statistics_enabled");
    }
  }

  protected void handleUsernamePatternChange() {
    // Map keys come from getUsernameKey. Rows stored under keys built before the change are
    // dropped so that these tables start again from empty.
    perUserSQLData.clear();
    perUserBPOMethodData.clear();
    perUserExceptionData.clear();
  }

  /**
   * Add statistics to this statistics holder, both for the current user and,
   * if that user is not the generic one, for the generic user.
   *
   * @param sqlText
   *          The full querystring
   *
   * @param statementElapsedTime
   *          The total time in ns it took to execute the statement
   * @param numberOfRecordReturned
   *          The number of rows returned from a fetch operation, or number of
   *          rows affected on a DML operation
   * @param cacheHit
   *          Whether the result was served from the query cache
   */
  private void addSQLStatistics(final String sqlText,
    final Long statementElapsedTime, final Long numberOfRecordReturned,
    final boolean cacheHit) {
    // While collection is disabled, nothing is recorded. The SQL getters also return null in that
    // state, regardless of what is held.
    if (this.sqlStatsCollectionEnabled) {
      // Each sample is recorded twice: once under the user's key, and once under the generic key
      // "-". This makes the "-" rows a total across all users. The second add is skipped when the
      // key is already generic, because otherwise the same call would be counted twice under "-".
      String username = getUsernameKey(getUsernameFromTransactionInfo());
      SQLStatsData data = getSQLStatsForUser(username);
      data.addStats(sqlText, statementElapsedTime, numberOfRecordReturned,
        cacheHit);

      // Also add the counts to the generic user "-", unless that is the
      // user just processed.
      if (!isGenericUsername(username)) {
        data = getSQLStatsForUser("-");
        data.addStats(sqlText, statementElapsedTime, numberOfRecordReturned,
          cacheHit);
      }
    }
  }

  /**
   * Add SQL batch statistics to this statistics holder.
   *
   * @param batchName
   * @param statementElapsedTime
   * @param numberOfStatements
   */
  private void addSQLBatchStatistics(final String batchName,
    final Long statementElapsedTime, final Long numberOfStatements) {

    // Same rule as for statements: batch samples are kept only while SQL statistics collection is
    // enabled.
    if (this.sqlStatsCollectionEnabled) {
      String username = getUsernameKey(getUsernameFromTransactionInfo());
      SQLBatchStatsData data = getSQLBatchStatsForUser(username);
      // The batch is recorded under the user key and under "-", skipping the second add when the
      // key is already generic.
      data.addStats(batchName, statementElapsedTime, numberOfStatements);
      // If statement is associated with Generic Username then add the counts
      // only once
      if (!isGenericUsername(username)) {
        data = getSQLBatchStatsForUser("-");
        data.addStats(batchName, statementElapsedTime, numberOfStatements);
      }
    }
  }

  /**
   * Get the SQL statistics for all SQL executed over time.
   * <p>
   * 12 Items in tabular form are returned in the composite. (see
  <code>kSQLItemNames)</code> for a complete list.</p>
   * <p>
   * Includes generic as well as per user stats.
   *
   * @return sql statistics.
   * @throws OpenDataException
   *           if something went wrong during JMX processing.
   */
  @Override
  public TabularData getSQLStats() throws OpenDataException {
    CompositeDataSupport cd;
    try {
      // A disabled flag hides the table even if rows are still held. A null type means the static
      // block failed to build it.
      if (!this.sqlStatsCollectionEnabled || (stSQLRowType == null)
        || (stSQLTabularType == null)) {
        return null;
      }

      final TabularDataSupport sup = new TabularDataSupport(stSQLTabularType);
      // The outer map is a ConcurrentHashMap, so iterating it never throws
      // ConcurrentModificationException. Users added while the table is being built may or may not
      // appear.
      for (final Map.Entry<String, SQLStatsData> entry : perUserSQLData.entrySet()) {
        // values[0] is set once per user and stays the same for every row of that user. The other
        // slots are overwritten for each row before it is put.
        final Object[] values = new Object[12];
        values[0] = entry.getKey();
        long queryCacheHitRatio;
        for (final Map.Entry<String, SQLStatsData.SQLData> sqlEntry : entry.getValue().getSQLStats().entrySet()) {
          final SQLStatsData.SQLData data = sqlEntry.getValue();
          // Entries with no data produce no row.
          if (data != null) {
            values[1] = sqlEntry.getKey();
            final long totalCalls = data.getElapsedTimeStats().getNumberOfSamples();
            // The ratio is a whole percentage with the fraction truncated by the cast. For
            // example, 30 cache hits over 120 samples gives 25, and 1 hit over 3 samples gives 33.
            queryCacheHitRatio = (long) (100.0f * ((float) data.getQueryCacheHits() / (float) totalCalls));

            // Elapsed time in milliseconds for all calls which hit the DB
            values[2] = totalCalls;
            // Elapsed times for SQL arrive in nanoseconds and are shown in milliseconds. Each
            // value must match the open type at the same index in kSQLItemTypes, or the
            // CompositeDataSupport constructor rejects the row and the catch below turns the whole
            // table into null.
            values[3] = data.getElapsedTimeStats().getAverage() / kNanoToMilliFactor;
            values[4] = data.getNumberOfRowsReturnedStats().getAverage();
            values[5] = queryCacheHitRatio;
            // min, max, std dev, min, max, stddev rows
            values[6] = data.getElapsedTimeStats().getMin() / kNanoToMilliFactor;
            values[7] = data.getElapsedTimeStats().getMax() / kNanoToMilliFactor;
            values[8] = data.getElapsedTimeStats().getStandardDeviation()
              / kNanoToMilliFactor;
            values[9] = data.getNumberOfRowsReturnedStats().getMin();
            values[10] = data.getNumberOfRowsReturnedStats().getMax();
            values[11] = (long) data.getNumberOfRowsReturnedStats().getStandardDeviation();

            cd = new CompositeDataSupport(stSQLRowType, kSQLItemNames, values);

            sup.put(cd);
          }

        }

      }
      return sup;
    } catch (final Throwable e) {
      Trace.kTopLevelLogger.error(e);

      return null;
    }
  }

  /**
   * Increments the single-row query cache miss counter.
   */
  private void incrQueryCacheMissesSingle() {
    queryCacheData.incrementMissesSingle();
  }

  /**
   * Increments the multi-row query cache hit counter.
   */
  private void incrQueryCacheHitsMulti() {
    queryCacheData.incrementHitsMulti();
  }

  /**
   * Increments the single-row query cache hit counter.
   */
  private void incrQueryCacheHitsSingle() {
    queryCacheData.incrementHitsSingle();
  }

  /**
   * Increments the multi-row query cache miss counter.
   */
  private void incrQueryCacheMissesMulti() {
    queryCacheData.incrementMissesMulti();
  }

  private void addExceptionStatistics(final AppException exception) {
    try {
      final String username = getUsernameKey(getUsernameFromTransactionInfo());
      ExceptionStatsData data = getExceptionStatsForUser(username);
      // AppException counts follow the same double-recording rule as the SQL and BPO statistics.
      data.addExceptionStats(exception);
      // If statement is associated with Generic Username then add the counts
      // only once
      if (!isGenericUsername(username)) {
        data = getExceptionStatsForUser("-");
        data.addExceptionStats(exception);
      }
    } catch (final OpenDataException e) {
      // A failure to record an exception is logged and swallowed, so the original exception flow
      // is left untouched.
      Trace.kTopLevelLogger.error(e);
    }
  }

  /**
   * Get the username from the ThreadLocal TransactionInfo if one is available.
   *
   * @return The name of the user who invoked the operation or - if unknown.
   */
  private String getUsernameFromTransactionInfo() {
    // When the thread has no TransactionInfo, the generic key "-" is used, so the sample is
    // recorded only once.
    return TransactionInfo.getInfo() == null ? "-"
      : TransactionInfo.getInfo().getInfoProgramUser();
  }

  /**
   * Add statistics to this statistics holder.
   *
   * @param target
   *          the bpo
   * @param elapsedTime
   *          the elapsed time
   * @param callFailed
   *          whether or not the call failed
   */
  private void addBPOMethodStatistics(final String target,
    final long elapsedTime, final boolean callFailed) {

    try {
      final String username = getUsernameKey(getUsernameFromTransactionInfo());
      BPOMethodStatsData data = getBPOMethodStatsForUser(username);
      data.addStats(target, elapsedTime, callFailed);
      // If statement is associated with Generic Username then add the counts
      // only once
      if (!isGenericUsername(username)) {
        data = getBPOMethodStatsForUser("-");
        data.addStats(target, elapsedTime, callFailed);
      }
    } catch (final OpenDataException e) {
      // A failure to record a sample is logged and swallowed, so the invoking call is never
      // affected by statistics collection.
      Trace.kTopLevelLogger.error(e);
    }
  }

  /**
   * Get the detailed BPO Method Statistics for this server.
   *
   * @throws OpenDataException
   *           if there was a failure processing the method statistics.
   */
  @Override
  public TabularData getBPOMethodStats() throws OpenDataException {
    CompositeDataSupport cd;

    try {
      if ((stBpoMethodRowType == null) || (stBpoMethodTabularType == null)) {
        return null;
      }

      TabularDataSupport sup = new TabularDataSupport(stBpoMethodTabularType);
      for (Map.Entry<String, BPOMethodStatsData> entry : perUserBPOMethodData.entrySet()) {
        final Object[] values = new Object[8];
        values[0] = entry.getKey();
        // Rows are indexed by username key plus method name, one per method per user key.
        final Map<String, BPOMethodStatsData.BPOMethodData> bpoMethodStats = entry.getValue().getBPOMethodStats();
        for (final Map.Entry<String, BPOMethodStatsData.BPOMethodData> bpoMethodEntry : bpoMethodStats.entrySet()) {
          final BPOMethodStatsData.BPOMethodData data = bpoMethodEntry.getValue();
          if (data != null) {
            values[1] = bpoMethodEntry.getKey();
            // BPO elapsed times arrive already in milliseconds, so unlike the SQL tables there is
            // no division by kNanoToMilliFactor here. The casts produce the LONG values that
            // kBpoMethodItemTypes declares.
            values[2] = (long) data.getElapsedTimeStats().getAverage();
            values[3] = data.getNumberOfInvocations();
            values[4] = data.getNumberOfFailedCalls();
            values[5] = data.getElapsedTimeStats().getMin();
            values[6] = data.getElapsedTimeStats().getMax();
            // Min and max are passed through as they are, while the standard deviation is cast to
            // long, dropping any fraction.
            values[7] = (long) data.getElapsedTimeStats().getStandardDeviation();
            cd = new CompositeDataSupport(stBpoMethodRowType,
              kBpoMethodItemNames, values);
            sup.put(cd);
          }
        }
      }
      return sup;
    } catch (final Throwable e) {

      // Any failure is logged and null is returned for the whole table.
      Trace.kTopLevelLogger.error(e);

      return null;
    }
  }

  /**
   * Get the SQL stats for the specified user. If it does not exist one will be
   * created. The SQL stats will always be per user pattern.
   *
   * @param username
   *          The name of the user
   *
   * @return The current stats for that user
   */
  private SQLStatsData getSQLStatsForUser(final String username) {
    // The entry is created on first use, so callers always receive a holder to add to.
    SQLStatsData data = perUserSQLData.get(username);
    if (data == null) {
      data = new SQLStatsData();
      perUserSQLData.put(username, data);
    }
    return data;
  }

  /**
   * Get the SQL batch stats for the specified user. If it does not exist one
   * will be created. The SQL stats will always be per user pattern.
   *
   * @param username
   *          The name of the user
   *
   * @return The current stats for that user
   */
  private SQLBatchStatsData getSQLBatchStatsForUser(final String username) {
    SQLBatchStatsData data = perUserSQLBatchData.get(username);
    if (data == null) {
      data = new SQLBatchStatsData();
      perUserSQLBatchData.put(username, data);
    }
    return data;
  }

  /**
   * Get the BPO Method stats for the specified user. If it does not exist one
   * will be created. The BPO Method stats will always be per user pattern.
   *
   *
   * @return The current stats for that user
   */
  private BPOMethodStatsData getBPOMethodStatsForUser(final String username)
    throws OpenDataException {
    BPOMethodStatsData data = perUserBPOMethodData.get(username);
    if (data == null) {
      data = new BPOMethodStatsData();
      perUserBPOMethodData.put(username, data);
    }
    return data;
  }

  /**
   * Get the exception stats for the specified user. If it does not exist one
   * will be created.
   *
   * @return The current stats for that user
   */
  private ExceptionStatsData getExceptionStatsForUser(final String username)
    throws OpenDataException {
    ExceptionStatsData data = perUserExceptionData.get(username);
    if (data == null) {
      data = new ExceptionStatsData();
      perUserExceptionData.put(username, data);
    }
    return data;
  }

  /**
   * Get detailed query cache statistics.
   *
   * @throws OpenDataException
   *           if there was a failure processing the method statistics.
   */
  @Override
  public TabularData getQueryCacheStats() throws OpenDataException {
    CompositeDataSupport cd;
    Object[] values;

    try {
      if ((stQueryCacheRowType == null) && (stQueryCacheTabularType == null)) {
        return null;
      }

      final TabularDataSupport sup = new TabularDataSupport(
        stQueryCacheTabularType);

      // Query Cache single.
      values = new Object[3];
      // Both rows use kQueryCacheItemNames, and their counters must yield Long values to match the
      // LONG columns.
      values[0] = "Query cache single";
      // Each row reads the current counter values when the table is built. Later increments are
      // not reflected in a table already returned.
      values[1] = queryCacheData.getSingleMisses().get();
      values[2] = queryCacheData.getSingleHits().get();
      cd = new CompositeDataSupport(stQueryCacheRowType,
        kQueryCacheItemNames, values);
      sup.put(cd);

      // Query cache multi
      values = new Object[3];
      values[0] = "Query cache multi";
      values[1] = queryCacheData.getMultiMisses().get();
      values[2] = queryCacheData.getMultiHits().get();
      cd = new CompositeDataSupport(stQueryCacheRowType,
        kQueryCacheItemNames, values);
      sup.put(cd);

      return sup;

    } catch (final Throwable e) {
      Trace.kTopLevelLogger.error(e);
      // Any failure is logged and null is returned instead of a table.
      return null;
    }
  }

  /**
   * Get the detailed In Flight BPO Method statistics for this server.
   *
   * @throws OpenDataException
   *           if there was a failure processing the method statistics.
   */
  @Override
  public TabularData getInFlightBPOMethodStats() throws OpenDataException {
    CompositeDataSupport cd;
    Object[] values;

    // Unlike the other getters, the in-flight getters have no catch. A failure building a row
    // reaches the caller as an OpenDataException instead of a null result.
    if ((stInFlightBpoMethodRowType == null)
      || (stInFlightBpoMethodTabularType == null)) {
      return null;
    }

    final TabularDataSupport sup = new TabularDataSupport(
      stInFlightBpoMethodTabularType);
    // Only requests in the ejb layer are listed here. The SQL variant reads the dataAccess layer.
    final Map<UUID, InFlightData> ifd = NorvoraJMX.getInFlightDataCollector().getInFlightData(
      ApplicationLayer.ejb);
    for (final Map.Entry<UUID, InFlightData> entry : ifd.entrySet()) {
      values = new Object[5];
      values[0] = entry.getKey().toString();
      final InFlightData data = entry.getValue();
      final UUID parent = data.getParent();
      // Requests with no parent show "-" in this column.
      values[1] = parent == null ? "-" : parent.toString();
      values[2] = data.getUsername();
      values[3] = data.getTarget();
      // Elapsed time is computed at read time, so the column must be on the
      // System.currentTimeMillis clock. For example, a request started 1,000 ms before the read
      // shows 1000.
      values[4] = System.currentTimeMillis() - data.getTimeStarted();
      cd = new CompositeDataSupport(stInFlightBpoMethodRowType,
        kInFlightBpoMethodItemNames, values);
      sup.put(cd);
    }
    return sup;
  }

  /**
   * Get the detailed In Flight SQL statistics for this server.
   *
   * @throws OpenDataException
   *           if there was a failure processing the method statistics.
   */
  @Override
  public TabularData getInFlightSQLStats() throws OpenDataException {
    CompositeDataSupport cd;
    if ((stInFlightSqlRowType == null) || (stInFlightSqlTabularType == null)) {
      return null;
    }

    final TabularDataSupport sup = new TabularDataSupport(
      stInFlightSqlTabularType);
    // Only requests in the dataAccess layer are listed here.
    final Map<UUID, InFlightData> ifd = NorvoraJMX.getInFlightDataCollector().getInFlightData(
      ApplicationLayer.dataAccess);
    for (final Map.Entry<UUID, InFlightData> entry : ifd.entrySet()) {
      final Object[] values = new Object[5];
      values[0] = entry.getKey().toString();
      final InFlightData data = entry.getValue();
      final UUID parent = data.getParent();
      values[1] = parent == null ? "-" : parent.toString();
      values[2] = data.getUsername();
      values[3] = data.getTarget();
      values[4] = System.currentTimeMillis() - data.getTimeStarted();
      cd = new CompositeDataSupport(stInFlightSqlRowType,
        kInFlightSqlItemNames, values);
      sup.put(cd);
    }
    return sup;
  }

  /**
   * Increments the multi-row query cache hit counter.
   */
  public static void incrementQueryCacheHitsMulti() {
    // These static wrappers are no-ops until an instance has been constructed.
    if (stInstance != null) {
      stInstance.incrQueryCacheHitsMulti();
    }
  }

  /**
   * Increments the single-row query cache hit counter.
   */
  public static void incrementQueryCacheHitsSingle() {
    if (stInstance != null) {
      stInstance.incrQueryCacheHitsSingle();
    }
  }

  /**
   * Increments the multi-row query cache miss counter.
   */
  public static void incrementQueryCacheMissesMulti() {
    if (stInstance != null) {
      stInstance.incrQueryCacheMissesMulti();
    }
  }

  /**
   * Increments the single-row query cache miss counter.
   */
  public static void incrementQueryCacheMissesSingle() {
    if (stInstance != null) {
      stInstance.incrQueryCacheMissesSingle();
    }
  }

  /**
   * Injects a single BPO Method invocation into the set of running times.
   *
   * @param bpoMethod
   *          Fully qualified name of the method
   * @param elapsedTime
   *          How long the BPO invocation took, in milliseconds.
   * @param callFailed
   *          Whether call succeeded or failed
   */
  public static void addBPOMethodStats(final String bpoMethod,
    final long elapsedTime, final boolean callFailed) {

    if (stInstance != null) {
      // The elapsed time passed here must already be in milliseconds, because getBPOMethodStats
      // reports it without conversion.
      stInstance.addBPOMethodStatistics(bpoMethod, elapsedTime, callFailed);
    }
  }

  /**
   * Injects a single SQL invocation into the set of running times.
   *
   * @param sqlText
   * @param statementElapsedTime
   *          unit is nanoseconds
   * @param numberOfRecordReturned
   * @param cacheHit
   */
  public static void addSQLStats(final String sqlText,
    final Long statementElapsedTime, final Long numberOfRecordReturned,
    final boolean cacheHit) {
    if (stInstance != null) {
      // statementElapsedTime must be in nanoseconds, because the getters divide it by
      // kNanoToMilliFactor.
      stInstance.addSQLStatistics(sqlText, statementElapsedTime,
        numberOfRecordReturned, cacheHit);
    }
  }

  /**
   * Injects a single batch of SQL invocations into the set of statement
   * batches.
   *
   * @param batchName
   * @param statementElapsedTime
   * @param numberOfStatements
   */
  public static void addSQLBatchStats(final String batchName,
    final Long statementElapsedTime, final Long numberOfStatements) {

    if (stInstance != null) {
      stInstance.addSQLBatchStatistics(batchName, statementElapsedTime,
        numberOfStatements);
    }
  }

  /**
   * Injects a AppException into the set of captured exceptions.
   *
   * @param exception
   *          The appException instance
   */
  public static void addExceptionStats(final AppException exception) {
    if (stInstance != null) {
      stInstance.addExceptionStatistics(exception);
    }
  }

    /**
     * Rows are built without a catch, so a failure reaches the caller as an exception. values[0]
     * holds the user key for every row of that user.
     */
    @Override
    public TabularData getExceptionStats() throws OpenDataException {
        CompositeDataSupport cd;
        if ((stExceptionRowType == null) || (stExceptionTabularType == null)) {
            return null;
        }

        final TabularDataSupport sup = new TabularDataSupport(stExceptionTabularType);

        for (Map.Entry<String, ExceptionStatsData> entry : perUserExceptionData.entrySet()) {

            final Object[] values = new Object[3];
            values[0] = entry.getKey();

            final Map<String, ExceptionStatsData.ExData> exceptionStats = entry.getValue()
                .getExceptionStats();

            for (final Map.Entry<String, ExceptionStatsData.ExData> exceptionEntry : exceptionStats.entrySet()) {
                final ExceptionStatsData.ExData data = exceptionEntry.getValue();
                if (data != null) {
                    values[1] = exceptionEntry.getKey();
                    // The occurrence count must be a Long to match the LONG type in
                    // kExceptionItemTypes.
                    values[2] = data.getOccurences().get();
                    cd = new CompositeDataSupport(stExceptionRowType, kExceptionItemNames, values);
                    sup.put(cd);
                }
            }
        }
        return sup;

  }

  @Override
  public String getTracingDataAsXML() {
    // The XML is produced entirely by the tracing collector. This bean only exposes it.
    return NorvoraJMX.getInFlightDataCollector().getTracingDataCollector()
      .getTracingDataAsXML();
  }

  /**
   * Resets the data.
   *
   * @see norvora.util.internal.mbean.NorvoraServerCoreStatsMBean#reset()
   */
  @Override
  public void reset() {
    // Every statistics holder is cleared, including the batch data and the query cache counters.
    // The collection flag and the registered instance are left unchanged.
    perUserSQLData.clear();
    perUserSQLBatchData.clear();
    perUserBPOMethodData.clear();
    perUserExceptionData.clear();
    queryCacheData.reset();
  }

  /**
   * Get the SQL batch statistics for all SQL executed over time.
   * <p>
   * 11 Items in tabular form are returned in the composite. (see
  <code>kSQLBatchItemNames)</code> for a complete list.</p>
   *
   * @return sql batch statistics.
   * @throws OpenDataException
   *           if something went wrong during JMX processing.
   */
  @Override
  public TabularData getSQLBatchStats() throws OpenDataException {
    CompositeDataSupport cd;
    try {
      // As in getSQLStats, a disabled flag hides the batch table even when rows are held.
      if (!this.sqlStatsCollectionEnabled || (stSQLBatchRowType == null)
        || (stSQLBatchTabularType == null)) {
        return null;
      }

      final TabularDataSupport sup = new TabularDataSupport(
        stSQLBatchTabularType);

      for (final Map.Entry<String, SQLBatchStatsData> entry : perUserSQLBatchData.entrySet()) {
        final Object[] values = new Object[11];
        values[0] = entry.getKey();
        // Batch rows are indexed by username key plus batch name. values[0] stays fixed for every
        // row of one user.
        for (final Map.Entry<String, SQLBatchStatsData.BatchData> sqlEntry : entry.getValue().getBatchStats().entrySet()) {
          final SQLBatchStatsData.BatchData data = sqlEntry.getValue();
          if (data != null) {
            values[1] = sqlEntry.getKey();
            final long totalCalls = data.getElapsedTimeStats().getNumberOfSamples();
            values[2] = totalCalls;

            // Elapsed time in milliseconds for all batch executions
            values[3] = data.getElapsedTimeStats().getAverage() / kNanoToMilliFactor;
            values[4] = data.getNumberOfStatementsStats().getAverage();
            // Min, max, std.dev elapsed, min, max, std.dev
            // statements
            values[5] = data.getElapsedTimeStats().getMin() / kNanoToMilliFactor;
            values[6] = data.getElapsedTimeStats().getMax() / kNanoToMilliFactor;
            values[7] = data.getElapsedTimeStats().getStandardDeviation()
              / kNanoToMilliFactor;
            values[8] = data.getNumberOfStatementsStats().getMin();
            values[9] = data.getNumberOfStatementsStats().getMax();
            // The cast gives the LONG declared for the statement-count standard deviation,
            // dropping any fraction.
            values[10] = (long) data.getNumberOfStatementsStats().getStandardDeviation();

            cd = new CompositeDataSupport(stSQLBatchRowType,
              kSQLBatchItemNames, values);
            sup.put(cd);

          }
        }
      }

      return sup;
    } catch (final Throwable e) {
      // Any failure is logged, and null is returned instead of a partial table.
      Trace.kTopLevelLogger.error(e);

      return null;
    }
  }
}
