package norvora.util.transaction;

import norvora.util.dataaccess.TransactionCallback;
import norvora.util.dataaccess.TransactionCallbackFactory;
import norvora.util.dataaccess.TransactionTimesRegister;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.InformationalManager;
import norvora.util.exception.LocalisableString;
import norvora.util.internal.BizTransaction;
import norvora.util.internal.StubbedDeferredProcessMethodCalls;
import norvora.util.internal.SurroundingInfo;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.ProgramLocale;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.UserPreference;
import norvora.util.security.NorvoraSecurity;
import norvora.util.security.RMIAuthentication;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.DateTimeServerUtilsInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TimeZone;

import javax.ejb.EJBContext;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Holds the per-thread information about the transaction currently being
 * executed: its type, user, locale, connection, caches and time stamps.
 */
public final class TransactionInfo implements
  DateTimeServerUtilsInterface {

  /**
   * A hint for the initial capacity of the {@link HashMap} which contains the
   * application scoped objects (aka application hooks).
   */
  private static final int kExpectedNumberOfApplicationHooks = 5;

  /**
   * The name of the class that encapsulates the WebLogic transaction manager
   */
  private final static String kWLSTransactionManager = "weblogic.transaction.TxHelper";

  /**
   * Property indicating whether Lucene enhanced search is enabled.
   */
  private final static String kLuceneEnhancedSearchEnabled = "norvora.lucene.luceneEnhancedSearchEnabled";

  /**
   * Property indicating whether online synchronization with the Lucene index
   * is enabled.
   */
  private final static String kLuceneOnlineSynchronizationEnabled = "norvora.lucene.luceneOnlineSynchronizationEnabled";

  /**
   * Property indicating whether external update events are enabled.
   */
  private final static String kExternalUpdateEventsEnabled = "norvora.lucene.externalUpdateEventsEnabled";

  /**
   * The implementation class of the TransactionTimesRegister, in as much as
   * we determine it at run-time.
   */
  private final static String kGSSTransactionTimesRegisterImpl = "norvora.gss.sync.impl.TransactionTimesRegisterImpl";

  /**
   * The name of the class that encapsulates the WebSphere transaction manager
   */
  private final static String kWASTransactionManager = "com.ibm.ws.Transaction.TransactionManagerFactory";

  /**
   * The name of the class that encapsulates the WebSphere Liberty transaction manager
   */
  private final static String kWLPTransactionManager = "com.ibm.tx.jta.TransactionManagerFactory";

  /**
   * The method in the transaction manager factory classes to get the
   * transaction manager.
   */
  private final static String kGetTxManagerMethod = "getTransactionManager";

  /**
   * Argument of the exception thrown when stubbed deferred processes are
   * enacted while a connection is still open.
   */
  private final static String kContractViolated = "Contract violated.";

  /**
   * Suffix appended to the program name to form the property holding the
   * transaction timeout in seconds.<br>
   * <br>
   * For example:<br>
   *
   * norvora.infra.ViewPerson.transaction.timeout=900
   */
  private final static String kTimeOutPropertyExpression = ".transaction.timeout";

  /**
   * stOverrideDateTime is set from the <b>norvora.test.override.date</b>
   * property, read from the system properties or the Bootstrap resource
   * bundle.<br>
   * <br>
   * The date format is as follows:<br>
   * yyyyMMdd or yyyyMMddTHHmmss<br>
   * Eg 20030405T010203 = 05 April, 2003 1:02:03 am<br>
   * Eg 20030405 = 05 April, 2003 12:00:00 am<br>
   * <br>
   * If <b>norvora.test.override.date</b> is blank or not set, this variable is
   * null and <i>getSystemDateTime()</i> returns the current system time.
   */
  private static transient DateTime stOverrideDateTime;

  /**
   * The single instance of the GSS transaction times register, if any
   */
  private static TransactionTimesRegister stGSSTransactionTimesRegister;

  /**
   * Flag to disable the use of the GSS transaction times register if a
   * {@link ClassNotFoundException} is detected when trying to load the
   * implementation class.
   */
  private static boolean stDisableGSSTxTimesRegister;

  /** The default username for JMSLite deferred processes linked to a DP service. */
  private static String stJMSLiteDPUserName;

  /**
   * Each thread gets a Stack of SurroundingInfos which have to be re-instated
   * later on, when we resume Transactions.
   */
  private static ThreadLocal<Stack<SurroundingInfo>> stSurroundingInfoStack =
    new StackThreadLocal();

  /** Holds the cached transaction manager. */
  private static TransactionManager stTransactionManager;

  /**
   * Holds the transaction information for this Thread.
   */
  private static ThreadLocal<TransactionInfo> stTransactionInfo = new ThreadLocal<TransactionInfo>();

  /**
   * Holds the informational manager for this Thread.
   */
  private static ThreadLocal<InformationalManager> stInformationalManager = new ThreadLocal();

  /**
   * Each thread has a thread identifier, which is integer valued
   */
  private static ThreadLocal<Integer> stThreadIdentifier = new SpecialisedThreadLocal();

  /**
   * Each thread gets it's own version of this stubbed deferred process method
   * calls.
   * <p>
   * Note this is only populated if the appropriate property is set.
   */
  private static ThreadLocal<StubbedDeferredProcessMethodCalls> stStubbedDeferredProcessMethodCalls =
    new ThreadLocal();

  /**
   * Each thread gets a hash map which enables application/facade scope
   * objects to be stored.
   */
  private static ThreadLocal<HashMap<Object, Object>> stApplicationHooks =
    new ThreadLocal();

  /**
   * The single row query cache for this instance of TransactionInfo
   */
  private SQLQueryCacheSingle mSQLQueryCacheSingle;

  /**
   * The multi row query cache for this instance of TransactionInfo
   */
  private SQLQueryCacheMulti mSQLQueryCacheMulti;

  /**
   * Indicates that the user name is being resolved from the database, to
   * prevent re-entrant lookups.
   */
  private boolean initializingUser;

  /** The type of this transaction info. */
  private TransactionType txType;

  /**
   * Fixed at construction and may be null. begin, commit, rollback and openConnection call it
   * without a null check.
   */
  private final BizTransaction bizTx;

  /**
   * True from construction. backUpTransactionInfo and restoreTransactionInfo save and restore it.
   */
  private boolean isSQLQueryCacheEnabled;

  /**
   * The program time stamp, initially the business date time.
   */
  private long programTimeStamp;

  /**
   * The underlying time stamp will always hold the raw server time from
   * System.currentTimeMillis()
   */
  private long underlyingProgramTimeStamp;

  /**
   * Replaced by suspendTransaction and resumeTransaction, and restored by restoreTransactionInfo.
   */
  private Connection txConnection;

  private EJBContext ejbContext;

  /**
   * Storage for the runtime business date and time. It is only used as the
   * business date time if set to a value other than zero date time.
   */
  private DateTime businessDateTime;

  private String userName;
  
  private String correctCaseUserName;

  private String userType;

  private Locale locale;

  // User defined identification field, perhaps the originating user's name.
  private String customUserID;

  private TimeZone userTimeZone;

  static {
    // norvora.test.override.date overrides the system time for time stamp generation.

    String overrideDateStr = getProperty("norvora.test.override.date");

    // An empty or unset property leaves the system time in use.
    if (overrideDateStr == null || overrideDateStr.length() == 0) {
      stOverrideDateTime = null;
    } else {
      int year;
      int month;
      int day;
      int hourOfDay = 0;
      int minute = 0;
      int second = 0;

      try {
        // The first eight characters must be yyyyMMdd. Anything shorter fails in substring, not in
        // parseInt.
        year = Integer.parseInt(overrideDateStr.substring(0, 4));
        month = Integer.parseInt(overrideDateStr.substring(4, 6));
        day = Integer.parseInt(overrideDateStr.substring(6, 8));

        // A 'T' at index 8 brings in HHmmss from indexes 9 to 14. Without it the time is midnight.
        if (overrideDateStr.length() > 8
          && overrideDateStr.charAt(8) == 'T') {
          hourOfDay = Integer.parseInt(overrideDateStr.substring(9, 11));
          minute = Integer.parseInt(overrideDateStr.substring(11, 13));
          second = Integer.parseInt(overrideDateStr.substring(13, 15));
        }
      } catch (NumberFormatException e) {
        stOverrideDateTime = null;
        throw new RuntimeException(e.getMessage() + "\n"
          + exceptionStackTraceAsString(e));
      }

      //note : month is zero based
      Calendar overrideDateCal = Calendar.getInstance();
      // For "20030405T010203" this sets year 2003, Calendar month 3 (April), day 5 and 01:02:03.
      overrideDateCal.set(year, (month - 1), day, hourOfDay, minute, second);

      stOverrideDateTime = new DateTime(overrideDateCal);
    }
  } // static initializer

  /**
   * Constructor accepting the necessary parameters to construct a
   * <code>TransactionInfo</code>.
   *
   * @param tranType            The type of this transaction info.
   * @param transaction         The business transaction that has created this
   *                            <code>TransactionInfo</code>.
   * @param context             The EJB context, may be null.
   * @param locale              The program locale, may be null.
   */
  public TransactionInfo(final TransactionType tranType,
    final BizTransaction transaction, final EJBContext context,
    final String locale) {
    txType = tranType;
    bizTx = transaction;

    // txType must already be set here, because setUserNameAndContext chooses the deferred-process
    // user by comparing against kDeferred.
    setUserNameAndContext(context);
    setProgramLocale(locale);

    isSQLQueryCacheEnabled = true;
  }

  /**
   * Returns the type of the current transaction.
   *
   * @return The transaction type.
   */
  public static TransactionType getTransactionType() {
    // The static getters without a null check require setTransactionInfo to have run on this
    // thread.
    return getInfo().getInfoTransactionType();
  }

  /**
   * Sets the type of the current transaction.
   *
   * @param transactionType The new transaction type.
   */
  public static void setTransactionType(final TransactionType transactionType) {
    getInfo().setInfoTransactionType(transactionType);
  }

  private void setInfoTransactionType(final TransactionType transactionType) {
    txType = transactionType;
  }

  /**
   * Returns the name of the current program.
   *
   * @return The program name, or null if none is defined.
   */
  public static String getProgramName() {
    return getInfo().getInfoProgramName();
  }

  /**
   * Returns the locale of the current program.
   *
   * @return The program locale, or null if there is no transaction info.
   */
  public static String getProgramLocale() {
    // getProgramLocale, getEJBContext and setSQLQueryCacheEnabled check for a missing
    // TransactionInfo and tolerate it.
    if (getInfo() != null) {
      return getInfo().getInfoProgramLocale();
    }
    return null;
  }

  /**
   * Returns the user of the current program.
   *
   * @return The program user.
   */
  public static String getProgramUser() {
    return getInfo().getInfoProgramUser();
  }

  /**
   * Returns the user name stored for the deferred process being enacted.
   *
   * @return The deferred user name, or null if none is stored.
   */
  public static String getDeferredUser() {
    // The value is set before each stubbed deferred process is enacted. It disappears whenever the
    // hooks map is reinitialised.
    return (String) getFacadeScopeObject("DeferredUserName");
  }

  /**
   * Returns the time zone of the current user.
   *
   * @return The user's time zone.
   */
  public static TimeZone getUserTimeZone() {
    return getInfo().getInfoUserTimeZone();
  }

  /**
   * Returns the program time stamp of the current transaction.
   *
   * @return The program time stamp.
   */
  public static long getProgramTimeStamp() {
    return getInfo().getInfoProgramTimeStamp();
  }

  /**
   * Determines whether the query cache is enabled for the current transaction.
   *
   * @return true if the query cache is enabled, false otherwise.
   */
  public static boolean isSQLQueryCacheEnabled() {
    return getInfo().getInfoIsSQLQueryCacheEnabled();
  }

  /**
   * Returns the milliseconds elapsed since the underlying program time stamp.
   *
   * @return The program execution time in milliseconds.
   */
  public static long getProgramExecutionTime() {
    // Measured from the raw server start time, so business date overrides do not distort it. A
    // start at 1000 and a current time of 1750 give 750 ms.
    return System.currentTimeMillis() - getInfo().getInfoUnderlyingProgramTimeStamp();
  }

  /**
   * Returns the single row query cache of the current transaction.
   *
   * @return The single row query cache.
   */
  public static SQLQueryCacheSingle getSQLQueryCacheSingle() {
    return getInfo().getSQLQueryCacheSingleForInstance();
  }

  /**
   * Returns the multi row query cache of the current transaction.
   *
   * @return The multi row query cache.
   */
  public static SQLQueryCacheMulti getSQLQueryCacheMulti() {
    return getInfo().getSQLQueryCacheMultiForInstance();
  }

  private static long getUnderlyingProgramTimeStamp() {
    return getInfo().getInfoUnderlyingProgramTimeStamp();
  }

  /**
   * Returns the business date time set on this transaction info.
   *
   * @return The overridden business date time, may be null.
   */
  public DateTime getOverriddenBusinessDateTime() {
    return businessDateTime;
  }

  /**
   * Enables or disables the query cache for the current transaction, if any.
   *
   * @param enableSQLQueryCache true to enable the cache.
   */
  public static void setSQLQueryCacheEnabled(final boolean enableSQLQueryCache) {
    if (getInfo() != null) {
      getInfo().setInfoSQLQueryCacheEnabled(enableSQLQueryCache);
    }
  }

  /**
   * Sets the program time stamp of the current transaction.
   *
   * @param timeStamp The new time stamp.
   */
  public static void setProgramTimeStamp(final long timeStamp) {
    getInfo().setInfoProgramTimeStamp(timeStamp);
  }

  /**
   * Sets the custom user identification of the current transaction.
   *
   * @param customUserID The custom user identification.
   */
  public static void setCustomUserID(final String customUserID) {
    getInfo().setInfoCustomUserID(customUserID);
  }

  private static void setUnderlyingProgramTimeStamp(final long timeStamp) {
    getInfo().setInfoUnderlyingProgramTimeStamp(timeStamp);
  }

  private static Connection getDatabaseConnection() {
    return getInfo().getInfoConnection();
  }

  private static void setDatabaseConnection(final Connection connection) {
    getInfo().setInfoConnection(connection);
  }

  // ___________________________________________________________________________
  /**
   * Simulate defined constants by class
   */
  public final static class TransactionType {

    public static final TransactionType kBatch = new TransactionType("batch");

    public static final TransactionType kOnline = new TransactionType("online");

    public static final TransactionType kDeferred = new TransactionType(
      "deferred");

    public static final TransactionType kOther = new TransactionType("other");

    // ___________________________________________________________________________
    private final String txTypeName;

    // ___________________________________________________________________________
    // Private constructor means that we can statically use this class
    private TransactionType(final String typeName) {

      txTypeName = typeName;

    }

    // ___________________________________________________________________________
    public String toString() {

      return txTypeName;

    }

    // ___________________________________________________________________________
    /**
     * @return the a single character representation of this transaction type
     *         object.<br>
     *         <br>
     *         The mapping is:<br>
     *         <br>
     *         batch => B<br>
     *         online => O<br>
     *         deferred => D<br>
     *         other => T<br>
     *         <br>
     *         Everything else maps to U (unknown).
     */
    public char toCompactRepresentation() {
      // Only the four constants can be created, through the private constructor, so each maps to
      // its own letter.
      char mapped = 'U';
      if ("batch".equals(txTypeName)) {
        mapped = 'B';
      }
      if ("deferred".equals(txTypeName)) {
        mapped = 'D';
      }
      if ("online".equals(txTypeName)) {
        mapped = 'O';
      }
      if ("other".equals(txTypeName)) {
        mapped = 'T';
      }
      return mapped;
    }

    // ___________________________________________________________________________
    /**
     * Compare by name.
     */
    public boolean equals(final Object tranType) {
      // Types are compared by name, so two instances with the same name are equal and have the
      // same hash code.
      if (!(tranType instanceof TransactionType)) {
        return false;
      }
      return txTypeName.equals(((TransactionType) tranType).txTypeName);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
      return txTypeName.hashCode();
    }
  }

  /**
   * Sets the user name, the time stamps and the EJB context of this
   * transaction info.
   */
  private void setUserNameAndContext(final EJBContext context) {
    if (context == null) {
      if (RMIAuthentication.getNorvoraPrincipal() != null
        && !(StringUtil.isNullOrEmpty(RMIAuthentication.getNorvoraPrincipal().getName()))) {
        // Deferred transactions without an EJB context run as the configured JMSLite DP user, not
        // as the RMI principal.
        if (TransactionType.kDeferred.equals(txType)) {
          userName = getJMSLiteDPUserName();
        } else {
          userName = RMIAuthentication.getNorvoraPrincipal().getName();
        }
      } else {
        userName = "unauthenticated";
      }
    } else {
      if (TimerInfo.isTimerTransaction() && !"anonymous".equals(TimerInfo.getUserID())) {
        // If this is a timer transaction and the UserID on the timer is
        // not anonymous, then use this stored UserID.
        userName = TimerInfo.getUserID();
      } else {
        // For non-timer transactions retrieve the UserID from the context.
        userName = context.getCallerPrincipal().getName();
      }
    }
    // getBusinessDateTime reads the thread's current TransactionInfo. During construction that is
    // still the previous one, because setTransactionInfo installs this object only after the
    // constructor returns. The business date passed to the five-argument setTransactionInfo is
    // assigned later still, so it is not reflected in this time stamp.
    programTimeStamp = getBusinessDateTime().asLong();
    // The raw start time is kept apart from the business time stamp. Execution time and the GSS
    // registration use it.
    underlyingProgramTimeStamp = System.currentTimeMillis();
    ejbContext = context;
  }

  // ___________________________________________________________________________
  /**
   * Obtains the username to be used for JMSLite deferred processes linked to a DP service.
   *
   * @return The username for deferred processes linked to a DP service. Depending on what is set,
   * the default could be a system user.
   */
  private String getJMSLiteDPUserName() {
    // The first non-empty value is cached for the life of the JVM, so later configuration changes
    // are not seen.
    if (!(StringUtil.isNullOrEmpty(stJMSLiteDPUserName))) {
      return stJMSLiteDPUserName;
    }

    // Read the configured user name, falling back to the system user
    String defaultUserName = Configuration.getProperty("norvora.security.jmslite.dp.default.username");
    if (StringUtil.isNullOrEmpty(defaultUserName)) {
      defaultUserName = "SYSTEM";
    }
    stJMSLiteDPUserName = defaultUserName;
    return defaultUserName;
  }

  // ___________________________________________________________________________
  /**
   * Returns the current transaction type.
   *
   * @return The transaction type.
   */
  private TransactionType getInfoTransactionType() {

    return txType;

  }

  /**
   * Returns the business transaction of this transaction info.
   *
   * @return The business transaction of this transaction info.
   */
  public BizTransaction getInfoBusinessTransaction() {

    return bizTx;

  }

  // ___________________________________________________________________________
  /**
   * Returns the defined program name - the business transaction name.
   *
   * @return The defined program name if one has been defined otherwise null is
   *         returned.
   */
  private String getInfoProgramName() {
    return bizTx == null ? null : bizTx.getName();
  }

  // ___________________________________________________________________________
  /**
   * Returns the current program user.
   *
   * @return The current program user.
   */
  public String getInfoProgramUser() {
    // Determine the configuration property setting for casing of user names.
    // If norvora.security.casesensitive=false, the correctly cased user name is
    // looked up in the database once and cached.

    // Is case-sensitivity required?
    final boolean caseSensitive = Configuration.getBooleanProperty(
      "norvora.security.casesensitive", true);

    // Is alternate login id required? 
    // The default system user is excluded.
    final boolean alternateLoginID = Configuration.getBooleanProperty(
      "norvora.security.altlogin.enabled")
      && !NorvoraSecurity.isUserDefaultSystemUser(userName);

    String usrUserName;

    // With case-insensitive user names, the database spelling is looked up once per
    // TransactionInfo and cached in correctCaseUserName.
    if (caseSensitive == false) {
      // Without a connection, or while a lookup is in progress, the name is returned as the user
      // supplied it. The lookup is skipped in that case.
      if (!getInitializingUser() && txConnection != null) {
        if (correctCaseUserName == null) {
          // This flag stops a nested call from starting the same lookup again.
          setInitializingUser(true);
  
          if (alternateLoginID) {
            correctCaseUserName = NorvoraSecurity.getUserNameForLoginID(userName);
          } else {
            correctCaseUserName = NorvoraSecurity.getDBUserName(userName);
          }
  
          setInitializingUser(false);
        }
        usrUserName = correctCaseUserName;
      } else {
        usrUserName = this.userName;
      }
    } else {
      // In the case-sensitive branch the alternate login lookup is not cached. It runs on every
      // call that has a connection.
      if (alternateLoginID && !getInitializingUser() && txConnection != null){
        setInitializingUser(true);
        usrUserName = NorvoraSecurity.getUserNameForLoginID(userName);
        setInitializingUser(false);
      } else {
        usrUserName = this.userName;
      }
    }

    return usrUserName;
  }

  /**
   * Return the user name this transaction info was created with.
   */
  public String getLoggedInUsername() {
    return userName;
  }

  // ___________________________________________________________________________
  /**
   * Returns the alternate login ID for the given user name.
   *
   * @return the alternate login ID of the user.
   */
  public String getAlternateLoginIDForUser(final String userName) {
    return NorvoraSecurity.getAlternateLoginIDForUserName(userName);
  }

  /**
   * Returns the custom user identification field.
   */
  private String getInfoCustomUserID() {
    return customUserID;
  }

  // ___________________________________________________________________________

  /**
   * Returns the program time stamp.
   *
   * @return The program time stamp.
   */
  private long getInfoProgramTimeStamp() {

    return programTimeStamp;

  }

  /**
   * Determines whether the query cache is enabled.
   *
   * @return true if query cache is enabled, false otherwise.
   */
  private boolean getInfoIsSQLQueryCacheEnabled() {
    return isSQLQueryCacheEnabled;
  }

  /**
   * Get the underlying program time stamp, the raw server time.
   *
   * @return The underlying program time stamp.
   */
  private long getInfoUnderlyingProgramTimeStamp() {

    return underlyingProgramTimeStamp;

  }

  // ___________________________________________________________________________
  /**
   * Sets the program time stamp.
   */
  private void setInfoProgramTimeStamp(final long timeStamp) {

    // Cache the time stamp.
    programTimeStamp = timeStamp;

  }

  /**
   * Enables the cache to be disabled/ enabled for this transaction.
   */
  private void setInfoSQLQueryCacheEnabled(final boolean enableSQLQueryCache) {
    // Set the isSQLQueryCacheEnabled to enable or disable the cache.
    isSQLQueryCacheEnabled = enableSQLQueryCache;
  }

  /**
   * Set the underlying program time stamp, this should not
   * be used unless care is taken.
   */
  private void setInfoUnderlyingProgramTimeStamp(final long timeStamp) {

    // Cache the time stamp.
    underlyingProgramTimeStamp = timeStamp;

  }

  // ___________________________________________________________________________
  // WARNING: CHECK FOR TIMEOUT IS PERFORMED HERE
  // 
  // @return The connection on which this program is running.
  // ___________________________________________________________________________
  public Connection getInfoConnection() throws AppRuntimeException {

    if (Configuration.runningInAppServer()) {
      try {
        final TransactionManager tm = getTransactionManager();

        // Every connection request checks whether the JTA transaction has been marked for
        // rollback, for example after a timeout. Callers fail here before doing more work on a
        // doomed transaction.
        if (tm.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
          //the transaction has been marked for rollback - we cannot continue
          final AppException ae = new AppException(
            INFRASTRUCTURE.TIMEOUT_REACHED_TRANSACTION_ROLLEDBACK);

          // This AppException is caught by the catch below and reaches the caller wrapped in an
          // AppRuntimeException. Failures to obtain the transaction manager are wrapped the same
          // way.
          throw ae;
        }
      } catch (final Throwable throwable) {
        //wrap any failure in a runtime exception
        throw new AppRuntimeException(throwable);
      }
    }

    return txConnection;

  } // getInfoConnection

  /**
   * Returns the EJB context associated with this program.
   *
   * @return The EJB context.
   */
  public EJBContext getInfoEJBContext() {

    return ejbContext;

  }

  // ___________________________________________________________________________
  /**
   * Sets the connection that the current program is running on.
   *
   * @param connection The connection.
   */
  public void setInfoConnection(final Connection connection) {

    txConnection = connection;

  }

  // ___________________________________________________________________________
  /**
   * Begins the transaction if the business transaction is transactional, and
   * opens a connection if none is active.
   *
   * @throws AppRuntimeException
   */
  public void begin() throws AppRuntimeException {

    //reset the cache each time the top level program is started.
    resetTransactionScopeCaches();

    // Non-transactional programs open their connection through openConnection instead.
    if (bizTx.transactional()) {
      Resources.getInstance().beginTx(this, getTransactionTimeOut());

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
        LocalisableString localisedMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_TRANSACTION_BEGIN);
        Trace.kTopLevelLogger.info(localisedMessage.getMessage());
      }

      // A connection is only opened when there is no active connection.
      if (getInfoConnection() == null) {

        Resources.getInstance().openConnection(this);

      }

    }

  }

  /**
   * Gets the transaction timeout configured for this program.
   *
   * @return the transaction timeout in seconds, zero if not known/defined
   */
  private int getTransactionTimeOut() {
    int transactionTimeout = 0;
    final String programName = getInfoProgramName();
    if (programName != null) {
      // For a program named norvora.infra.ViewPerson the property is
      // norvora.infra.ViewPerson.transaction.timeout. A value of 900 gives 900 seconds.
      final String property = programName + kTimeOutPropertyExpression;
      try {
        final Integer value = Configuration.getIntProperty(property);
        if (value != null) {
          transactionTimeout = value.intValue();
        }
      } catch (final NumberFormatException e) {
        final AppException formatException = new AppException(
          INFRASTRUCTURE.RUN_ID_TIMEOUT_FORMAT_ERROR, e);
        formatException.arg(property);
        throw new AppRuntimeException(formatException);
      }
    }

    // Zero when there is no program name or no property.
    return transactionTimeout;
  }

  // ___________________________________________________________________________
  public void commit() throws AppRuntimeException {
    try {

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
        LocalisableString localisedMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_TRANSACTION_COMMIT);
        Trace.kTopLevelLogger.info(localisedMessage.getMessage());
      }

      // The pre-commit callback runs before the GSS registration and the commit. It runs even when
      // the business transaction is not transactional.
      doPreCommit();

      // The registered value is the raw server start time, not the business time stamp.
      doGSSCheck(underlyingProgramTimeStamp);

      if (bizTx.transactional()) {
        Resources.getInstance().commitTx(this);
      }
    } finally {
      // The caches are reset whether the commit succeeds or throws.
      resetTransactionScopeCaches();
    }
  }

  /**
   * Registers the start time of the transaction with the GSS transaction
   * times register. Does nothing if there is no connection or no register.
   *
   * @param txStartTime
   *          <code>long</code> time when the transaction was started.
   */
  private void doGSSCheck(final long txStartTime) {
    // Nothing to register without a database connection.
    Connection conn = getInfo().getInfoConnection();
    // getInfo() is the thread's current TransactionInfo, which may differ from the one commit was
    // called on.
    if (conn == null) {
      return;
    }

    TransactionTimesRegister txTimes = getTransactionTimesRegister();
    if (txTimes != null) {
      try {
        txTimes.registerTransactionStartTime(txStartTime);
      } catch (AppException e) {
        // Transform an AppException into an AppRuntimeException.
        throw new AppRuntimeException(e);
      } catch (InformationalException e) {
        // Transform an InformationalException into an AppRuntimeException.
        throw new AppRuntimeException(e);
      }
    }

  }

  /**
   * Returns the GSS transaction times register if Lucene enhanced search and
   * either online synchronization or external update events are enabled.
   *
   * @return an instance of <code>TransactionTimesRegister</code>, or null.
   */
  private TransactionTimesRegister getTransactionTimesRegister() {
    if (!(Configuration.getBooleanProperty(kLuceneEnhancedSearchEnabled))) {
      return null;
    }
    // Lucene enhanced search is enabled, but if online sync and external update
    // events are not enabled, there is no need to register anything.
    if (!(Configuration.getBooleanProperty(kLuceneOnlineSynchronizationEnabled))
      && !(Configuration.getBooleanProperty(kExternalUpdateEventsEnabled))) {
      return null;
    }

    // If no register set and we haven't previously disabled lookup, try to obtain
    // an instance of the default implementation if it is on the classpath.
    if (stGSSTransactionTimesRegister == null 
        && !stDisableGSSTxTimesRegister) {
      try {
        Class<?> cls = Class.forName(kGSSTransactionTimesRegisterImpl);
        // The instance created here is static and shared by every thread.
        stGSSTransactionTimesRegister = (TransactionTimesRegister) cls.newInstance();
      } catch (ClassNotFoundException e) {
        // A missing implementation class disables the lookup until setTransactionTimesRegister is
        // called. Instantiation failures are rethrown and retried on the next commit.
        stDisableGSSTxTimesRegister = true;
      } catch (InstantiationException e) {
        throw new AppRuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new AppRuntimeException(e);
      }
    }

    return stGSSTransactionTimesRegister;
  }
  
  /**
   * Register the TransactionTimesRegister against which to register gss
   * transaction times.
   * @param registerImpl the register in which to store the transaction times
   */
  public static void setTransactionTimesRegister(TransactionTimesRegister registerImpl) {
    // Re-enables the lookup. Passing null makes the next commit try to load the default
    // implementation class again.
    stDisableGSSTxTimesRegister = false;
    stGSSTransactionTimesRegister = registerImpl;
  }

  /**
   * Do pre commit callback if custom
   * implementation is provided.
   */
  private static void doPreCommit() {
    // The callback is skipped when the property is true, and also when the factory returns no
    // callback.
    if (!Configuration.getBooleanProperty("norvora.custom.disable.database.callback")) {
      final TransactionCallback transactionCallback = TransactionCallbackFactory.newInstance();
      if (transactionCallback != null) {
        transactionCallback.preCommit();
      }
    }
  }

  // ___________________________________________________________________________
  public void rollback() throws AppRuntimeException {
    try {

      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
        LocalisableString localisedMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_TRANSACTION_ROLLBACK);
        Trace.kTopLevelLogger.info(localisedMessage.getMessage());
      }

      // Only rollback when the business transaction specifies it.

      if (bizTx.transactional()) {
        Resources.getInstance().rollbackTx(this);
      }
    } finally {
      // The caches are reset whether the rollback succeeds or throws.
      resetTransactionScopeCaches();
    }
  }

  // ___________________________________________________________________________
  public void openConnection() throws AppRuntimeException {

    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
      LocalisableString localisedMessage = new LocalisableString(
        INFRASTRUCTURE.LOG_TRANSACTION_OPEN_CONNECTION);
      Trace.kTopLevelLogger.info(localisedMessage.getMessage());
    }

    // Only open connections when the business transaction does not require
    // transactions - it is the transactions that take care of opening a
    // connection where required.

    if (!bizTx.transactional()) {

      Resources.getInstance().openConnection(this);

    }

  } // openConnection

  // ___________________________________________________________________________

  /**
   * Closes the connection; at ultra verbose log level this is logged first.
   */
  public void closeConnection() {
    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
      LocalisableString localisedMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_TRANSACTION_CLOSE_CONNECTION);
        Trace.kTopLevelLogger.info(localisedMessage.getMessage());
    }
    // Always close whichever connection this transaction uses.
    Resources.getInstance().closeConnection(this);

  } // closeConnection

  // ___________________________________________________________________________

  /**
   * Enacts all the Deferred Processes that have been stubbed and are stored in
   * a collection.
   *
   * @throws AppException If something goes wrong with enacting the deferred
   * processes.
   */
  public static void enactStubbedDeferredProcessCalls() throws AppException {

    final boolean enactStubDeferredProcessInSameTransaction = Configuration.getBooleanProperty("norvora.test.stubdeferredprocessinsametransaction");

    // Without same-transaction mode, each deferred process begins, commits and closes its own
    // connection, so no connection may be open on entry.
    if (enactStubDeferredProcessInSameTransaction == false
      && getInfo().getInfoConnection() != null) {

      final AppException ae = new AppException(INFRASTRUCTURE.RUN_ID_RUNTIME).arg(kContractViolated);

      throw ae;
    }

    // In same-transaction mode every process runs on the caller's connection, so one must already
    // be open.
    if (enactStubDeferredProcessInSameTransaction
      && getInfo().getInfoConnection() == null) {

      final AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_DATABASE_CONNECTION_NOT_AVAILABLE);

      throw ae;

    }

    // This thread-local is only set by setTransactionInfo when
    // Configuration.useStubbedDeferredProcessing() is true, or by restoreTransactionInfo.
    final StubbedDeferredProcessMethodCalls stubbedDeferredProcessCalls = getStubbedDeferredProcessCalls();

    // The transaction type stays deferred for this TransactionInfo after the loop ends.
    setTransactionType(TransactionType.kDeferred);

    final Object deferredProcessEnactmentObj = stubbedDeferredProcessCalls.getDpEnactmentReference();

    final Method dpEnactmentMethod = stubbedDeferredProcessCalls.getDpEnactmentMethod();

    // Get the error handler method.
    final Method dpErrorHandlerMethod = stubbedDeferredProcessCalls.getDpErrorHandlerMethod();

    final LinkedList<StubbedDeferredProcessMethodCalls.DeferredProcessCallParameters> deferredProcessesToEnact = stubbedDeferredProcessCalls.getListOfDeferredProcessesToEnact();

    // isEmpty is checked on every pass, so processes queued onto this list while earlier ones are
    // enacted are run in the same loop.
    while (deferredProcessesToEnact.isEmpty() == false) {

      // Start a new transaction, if you are required too
      if (enactStubDeferredProcessInSameTransaction == false) {
        getInfo().begin();
      }

      // Entries are taken from the tail of the list.
      final StubbedDeferredProcessMethodCalls.DeferredProcessCallParameters defParams = deferredProcessesToEnact.removeLast();

      final String processName = defParams.getDeferredProcessName();

      final long instanceDataID = defParams.getInstanceDataID();

      final String deferredUserName = defParams.getDeferredUserName();

      // set the user before enacting the deferred process
      setFacadeScopeObject("DeferredUserName", deferredUserName);

      try {

        dpEnactmentMethod.invoke(deferredProcessEnactmentObj,
          new Object[] {
            processName,
            new Long(instanceDataID)});

      }
      // Catch InvocationTargetException and invoke the deferred processing
      // error handler method.
      catch (final InvocationTargetException ite) {

        // DEBUG
        if (Trace.atLeast(Trace.kTraceOff)) {
          Trace.kTopLevelLogger.debug(Trace.exceptionStackTraceAsString(ite));
        }

        // The failed enactment's work is rolled back. The error handler then runs in a fresh
        // transaction on a new connection.
        getInfo().rollback();

        getInfo().closeConnection();

        getInfo().begin();

        // Set again because the begin() above replaced the hooks map and dropped the value stored
        // before the failed enactment.
        setFacadeScopeObject("DeferredUserName", deferredUserName);

        try {

          // The error handler receives the instance data ID as a String. The enactment method
          // above receives it as a Long.
          dpErrorHandlerMethod.invoke(
            deferredProcessEnactmentObj,
            new Object[] {
              processName,
              String.valueOf(instanceDataID),
              defParams.getErrorHandlerClassName()});

        } catch (final IllegalAccessException e) {
        } catch (final IllegalArgumentException e) {
        } catch (final InvocationTargetException e) {
        }

      } catch (final IllegalAccessException e) {

        // An IllegalArgumentException from invoke is unchecked and is not caught here, so it
        // leaves the loop as is.
        final AppException ae = new AppException(INFRASTRUCTURE.ID_ERR_DP_ENACTMENT, e);
        ae.arg(processName);
        ae.arg(instanceDataID);
        throw ae;

      }

      if (enactStubDeferredProcessInSameTransaction == false) {
        getInfo().commit();

        getInfo().closeConnection();
      }

    } // end while

  } // enactStubbedDeferredProcessCalls

  // ___________________________________________________________________________
  /**
   * This process takes advantage of JTA by putting on the stack the current
   * transaction and creating a new one.
   *
   * Pair with a call to <code>resumeTransaction</code> for this to work
   * correctly. It has no effect when not running in an application server.
   *
   * @throws Exception
   */
  public static void suspendTransaction() throws Exception {
    Connection originalConnection = null;

    Transaction currentTransaction = null;

    // Outside an application server nothing is pushed. A paired resumeTransaction then either
    // fails on an empty stack or pops whatever entry lies beneath.
    if (Configuration.runningInAppServer()) {
      final TransactionManager transactionManager = getTransactionManager();
      // The outer transaction is detached before the new one begins, so work on the new connection
      // runs in its own transaction.
      currentTransaction = transactionManager.suspend();
      transactionManager.begin();

      // Get the old connection so we can reset it later.
      originalConnection = getInfo().getInfoConnection();

      //store the original Connection, the current Transaction, the caches
      //and the entire application hooks map to the stack
      final SurroundingInfo surroundingInfo =
        new SurroundingInfo(originalConnection, currentTransaction,
          getInfo().mSQLQueryCacheSingle,
          getInfo().mSQLQueryCacheMulti,
          stApplicationHooks.get());
      // suspend/resume and backUpTransactionInfo/restoreTransactionInfo push onto one shared
      // per-thread stack. The two pairs must nest strictly, or a resume pops a backup entry, or a
      // restore pops a suspend entry.
      stSurroundingInfoStack.get().push(surroundingInfo);

      final Connection conn = DatabaseConnection.getDatabaseConnection();

      getInfo().setInfoConnection(conn);
      // New context, reset caches
      getInfo().resetTransactionScopeCaches();

    }

  } // suspendTransaction

  // ___________________________________________________________
  /**
   * This process when called will roll back or commit the current
   * transaction and prepare to resume the previous transaction. This method
   * must be paired with a call to suspendTransaction.
   *
   * @param rollback
   * Determines if the current transaction is to be rolled back or
   * committed.
   * If true - roll back
   * If false - commit
   */
  public static void resumeTransaction(final boolean rollback)
    throws Exception {
    Transaction originalTransaction = null;

    final TransactionManager transactionManager = getTransactionManager();
    // pre-commit callback
    if (!rollback) {
      // The pre-commit callback runs before the inner connection is closed below.
      doPreCommit();
    }
    // Start Close connection
    getInfo().getInfoConnection().close();

    // Check that there is a suspended transaction to return to
    if (stSurroundingInfoStack.get().isEmpty()) {
      //problem - we expect to have a corresponding Transaction
      final AppRuntimeException ae = new AppRuntimeException(
        INFRASTRUCTURE.RUN_ID_PRIMARY_TRANS_CLOSED);

      // The inner connection has already been closed when this is thrown.
      throw ae;
    }

    //Retrieve the original Transaction
    final SurroundingInfo surroundingInfo = stSurroundingInfoStack.get().pop();

    //set the original values back
    getInfo().setInfoConnection(surroundingInfo.getDatabaseConnection());
    getInfo().setSQLQueryCacheSingleForInstance(
      surroundingInfo.getSQLQueryCacheSingle());
    getInfo().setSQLQueryCacheMultiForInstance(
      surroundingInfo.getSQLQueryCacheMulti());
    // Put the whole application hooks map back in place.
    stApplicationHooks.set(surroundingInfo.getApplicationHooks());

    //Commit or rollback the current transaction
    if (rollback) {
      // The inner JTA transaction ends only after the outer connection, caches and hooks are back
      // in place.
      transactionManager.rollback();
    } else {
      transactionManager.commit();
    }

    originalTransaction = surroundingInfo.getTransaction();

    // The entry may hold a null transaction when none was active at suspend time.
    if (originalTransaction != null) {
      // only call resume if there is a transaction
      // associated with the object on the top of the
      // stack
      transactionManager.resume(originalTransaction);
    }

  } // resumeTransaction

  /** Get the transaction manager
   *
   * @return        TransactionManager for the given app server
   *
   * @throws Exception   Failed to access the correct manager
   */
  public static TransactionManager getTransactionManager() throws Exception {
    // The manager is looked up once and then shared by every thread.
    if (stTransactionManager != null) {
      return stTransactionManager;
    } else {
      String className = kWASTransactionManager;

      final String vendor = Configuration.getASVendor();

      // "WLP" selects the Liberty factory and "BEA" the WebLogic one. Any other vendor, including
      // null, selects the WebSphere factory.
      if ("WLP".equalsIgnoreCase(vendor)) {
        className = kWLPTransactionManager;
      } else if ("BEA".equalsIgnoreCase(vendor)) {
        className = kWLSTransactionManager;
      }

      // The factory is loaded by name, so only the vendor's own class needs to be on the
      // classpath.
      final Class transactionManagerFactory = Class.forName(className);

      final Method method = transactionManagerFactory.getMethod(
        kGetTxManagerMethod, (Class[]) null);
      // NULL means no arguments
      stTransactionManager = (TransactionManager) method.invoke(
        transactionManagerFactory, (Object[]) null);
      // NULL means no arguments

      return stTransactionManager;
    }
  }

  // ___________________________________________________________________________
  /**
   * Locates the type of the current program user.
   *
   * @return The type of the current program user.
   *
   * @throws AppException
   * @throws InformationalException
   */
  public static String getProgramUserType() throws AppException,
    InformationalException {

    return getInfo().getInfoProgramUserType();

  }

  /**
   * Returns the custom user identification of the current transaction.
   */
  public static String getCustomUserID() {
    return getInfo().getInfoCustomUserID();
  }

  // ___________________________________________________________________________
  /**
   * Returns the overridden date and time if one has been set, otherwise the
   * current system time.
   *
   * @return The system date and time.
   */
  public static DateTime getSystemDateTime() {

    if (stOverrideDateTime != null) {
      // The same instance is returned on every call, so overridden time does not advance.
      return stOverrideDateTime;
    } else {
      return new DateTime(System.currentTimeMillis());
    }

  }

  // ___________________________________________________________________________
  /**
   * Gets the current business date time for this transaction: the business
   * date time of the current transaction info if set to other than zero date
   * time, otherwise the system date time.
   *
   * @return the current business date time
   */
  public DateTime getBusinessDateTime() {

    // This reads the thread's current TransactionInfo, not necessarily this instance.
    if (getInfo() != null) {

      final DateTime bizDateTime = getInfo().businessDateTime;

      // A zero date time counts as not set and falls through to the system time.
      if (bizDateTime != null
        && bizDateTime.compareTo(DateTime.kZeroDateTime) != 0) {

        return bizDateTime;

      }

    }

    return getSystemDateTime();

  } // getBusinessDateTime

  // ___________________________________________________________________________
  /**
   * Returns the date of {@link #getSystemDateTime()}.
   *
   * @return the system date
   */
  public static Date getSystemDate() {

    return new Date(getSystemDateTime());

  }

  // ___________________________________________________________________________
  /**
   * Gets the current business date for this transaction.
   *
   * @return the current business date
   *
   * @see #getBusinessDateTime
   */
  public Date getBusinessDate() {

    return new Date(getBusinessDateTime());
  }

  // ___________________________________________________________________________
  /**
   * Overrides the current date and time stored in this class with that passed
   * into this method. Users are strongly advised to use this within test
   * classes only.
   *
   * @param date provides the date that will be used as the system date and
   *        time.
   */
  public void overrideCurrentDateTime(final Date date) {

    // The override lives in a static field, so it applies to every thread and every
    // TransactionInfo.
    stOverrideDateTime = date.getDateTime();

  } // overrideCurrentDateTime
  
  // ___________________________________________________________________________
  /**
   * Removes any override of the system date and time.
   */
  public void undoOverrideDateTime() {
    
    stOverrideDateTime = null;
    
  } // undoOverrideDateTime
  
  // ___________________________________________________________________________
  /**
   * Determines whether the system date and time has been overridden.
   */
  public boolean dateTimeHasBeenOverridden() {
    
    return stOverrideDateTime != null;
    
  } // dateTimeHasBeenOverridden
  
  // ___________________________________________________________________________
  /**
   * Overrides the current date and time stored in this class with that passed
   * into this method. Users are strongly advised to use this method within a
   * test classes only.
   *
   * @param overrideDateTimeStr provides the date and time that will be used as
   *          the system date and time.
   */
  public void overrideDateTime(final String overrideDateTimeStr)
    throws RuntimeException {

    int year;
    int month;
    int day;
    int hours;
    int minutes;
    int seconds;

    // Obtain year, month, day, hours, minutes and seconds from passed in
    // string.
    try {
      // The input must be at least 14 characters of the form yyyyMMddHHmmss, with no 'T'
      // separator. For example, "20030405010203" is 5 April 2003 at 01:02:03.
      year = Integer.parseInt(overrideDateTimeStr.substring(0, 4));
      month = Integer.parseInt(overrideDateTimeStr.substring(4, 6));
      day = Integer.parseInt(overrideDateTimeStr.substring(6, 8));
      hours = Integer.parseInt(overrideDateTimeStr.substring(8, 10));
      minutes = Integer.parseInt(overrideDateTimeStr.substring(10, 12));
      seconds = Integer.parseInt(overrideDateTimeStr.substring(12, 14));

    } catch (final NumberFormatException e) {
      // Unparseable digits clear any earlier override before throwing. A string that is too short
      // fails in substring and leaves the earlier override in place.
      stOverrideDateTime = null;
      throw new RuntimeException(e.getMessage() + "\n"
        + exceptionStackTraceAsString(e));
    }

    // Create a calendar object and initialise to the date and time given by
    // the passed string.
    final Calendar overrideDateTimeCal = Calendar.getInstance();

    //note : month is zero based
    overrideDateTimeCal.set(year, (month - 1), day, hours, minutes, seconds);

    // Create a date time object and initialise with the calendar object.
    stOverrideDateTime = new DateTime(overrideDateTimeCal);

  } // overrideDateTime

  // ___________________________________________________________________________
  /**
   * Overrides the current date stored in this class with that passed into this
   * method.
   *
   * @param overrideDateStr provides the date that will be used as the system
   *          date and time.
   */
  public void overrideDate(final String overrideDateStr) throws RuntimeException {

    // Warn if the passed in string is longer than a plain date.
    if (overrideDateStr.length() > 7) {
      if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
        LocalisableString localisedMessage = new LocalisableString(
            INFRASTRUCTURE.LOG_DATE_GREATER_THAN_EIGHT_CHARACTERS);
        Trace.kTopLevelLogger.warn(localisedMessage.getMessage());
      }
    }

    // Append midnight as the time portion.
    final String timeStr = "000000";
    // "20030405" becomes "20030405000000", midnight on that day.
    overrideDateTime(overrideDateStr + timeStr);

  } // overrideDate

  /**
   * Locates the type of the program user, caching it on first use.
   *
   * @return String Results
   *
   * @throws InformationalException
   * @throws AppException
   */
  public String getInfoProgramUserType() throws AppException,
    InformationalException {
    if (userType == null) {
      // Cached until clearUserType. A null result is looked up again on the next call.
      userType = NorvoraSecurity.getUserType(getInfoProgramUser());
    }
    return userType;
  }

  /**
   * Parses and sets the locale of this program.
   *
   * @param localeString the locale string, may be null.
   */
  public void setProgramLocale(final String localeString) {
    locale = ProgramLocale.parseLocale(localeString);
  }

  /**
   * Locates the system program locale.
   *
   * @return The locale of the current program user.
   */
  public String getInfoProgramLocale() {
    if (locale == null) {
      // Without a connection the server default is returned but not cached. A later call that has
      // a connection can still look up the user's locale.
      if (this.getInfoConnection() == null) {
        return ProgramLocale.getDefaultServerLocale();

      } else {
        // If this lookup returns null, it is repeated on every call.
        locale = ProgramLocale.getLocale(getInfoProgramUser());
      }
    }
    if (locale != null) {
      return locale.toString();
    } else {
      return null;
    }

  }

  /**
   * Return the cached time zone for this user.
   *
   * @return TimeZone for the given user
   */
  public TimeZone getInfoUserTimeZone() {
    //if we haven't got it yet, then we'll calculate it
    if (userTimeZone == null) {
      final String timeZoneID = UserPreference.getPreference("timezone");
      if (timeZoneID != null) {
        // TimeZone.getTimeZone returns GMT for an unknown ID instead of null; the test below
        // handles that case.
        userTimeZone = TimeZone.getTimeZone(timeZoneID);
      }
      //we have to do this rather _explicit_ test, since
      //TimeZone.getTimeZone returns GMT for an unknown ID
      if (userTimeZone == null || ("GMT".equals(userTimeZone.getID())
          && !"GMT".equals(timeZoneID))) {
        // get the default time zone. this discards any time zone specific to user
        userTimeZone = getServerTimeZone();

        if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
          LocalisableString localisedMessage = new LocalisableString(
              INFRASTRUCTURE.LOG_ID_UNRECOGNIZED_USER_PREFERENCE_TIMEZONE);
          localisedMessage.arg(getInfoProgramUser());
            Trace.kTopLevelLogger.warn(localisedMessage.getMessage());
        }
      }
    }
    return userTimeZone;
  }

  /**
   * Get the server wide timezone.
   *
   * @return TimeZone for the Server
   */
  public static TimeZone getServerTimeZone() {
    return TimeZone.getDefault();
  }

  /**
   * Return a DateTime adjusted to what the user has selected in their user
   * preferences for the timezone.
   *
   * @param date     this can be a date with time set to midnight - often the case where no time is required
   *
   * @return the time zone adjusted date time
   */
  public static DateTime getTimeZoneAdjustedDateTime(final Date date) {
    // The date is adjusted using the current user's time zone, falling back to the server's
    // default time zone.
    return Date.getTimeZoneAdjustedDateTime(date,
      getInfo().getInfoUserTimeZone());
  }

  // ___________________________________________________________________________
  /**
   * Sets the custom user identification.
   *
   * @param customUserID The custom user identification.
   */
  private void setInfoCustomUserID(final String customUserID) {
    this.customUserID = customUserID;
  }

  // ___________________________________________________________________________
  /**
   * Resets transaction scope caches.
   */
  private void resetTransactionScopeCaches() {
    // Remove application hooks if applicable.  
    initApplicationHooks();

    // Both caches are cleared in place, not replaced, so any holder of a reference sees them
    // emptied.
    if (mSQLQueryCacheMulti != null) {
      // Remove the contents from query cache for multi rows.
      mSQLQueryCacheMulti.clear();
    }

    if (mSQLQueryCacheSingle != null) {
      // Remove the contents from query cache for single rows.
      mSQLQueryCacheSingle.clear();
    }
  }

  /**
   * Get the instance of the query cache multi associated with this
   * transaction info, instantiating it if needed.
   *
   * @return - the instance of SQLQueryCacheMulti
   */
  public SQLQueryCacheMulti getSQLQueryCacheMultiForInstance() {
    // Instantiate if not yet done.
    if (mSQLQueryCacheMulti == null) {
      // Created on first use and then kept for this TransactionInfo. resetTransactionScopeCaches
      // only clears it.
      mSQLQueryCacheMulti = new SQLQueryCacheMulti();
    }
    return mSQLQueryCacheMulti;
  }

  /**
   * Get the instance of the query cache single associated with this
   * transaction info, instantiating it if needed.
   *
   * @return - the instance of SQLQueryCacheSingle
   */
  public SQLQueryCacheSingle getSQLQueryCacheSingleForInstance() {
    // Instantiate if not yet done.
    if (mSQLQueryCacheSingle == null) {
      mSQLQueryCacheSingle = new SQLQueryCacheSingle();
    }
    return mSQLQueryCacheSingle;
  }

  /**
   * Sets the {@link SQLQueryCacheMulti} cache
   * @param queryCacheMulti   The query cache.
   */
  public void setSQLQueryCacheMultiForInstance(final SQLQueryCacheMulti queryCacheMulti) {
    this.mSQLQueryCacheMulti = queryCacheMulti;
  }

  /**
   * Sets the {@link SQLQueryCacheSingle} cache
   * @param queryCacheSingle  The query cache.
   */
  public void setSQLQueryCacheSingleForInstance(final SQLQueryCacheSingle queryCacheSingle) {
    this.mSQLQueryCacheSingle = queryCacheSingle;
  }

  // ___________________________________________________________________________
  public static final TransactionInfo getInfo() {
    return stTransactionInfo.get();

  } // getInfo

  // ___________________________________________________________________________
  /**
   * Get the informational manager associated with the current transaction.
   *
   * @return  informational manger
   */
  public static  InformationalManager getInformationalManager() {
     // Null until setInformationalManager or restoreTransactionInfo sets it on this thread.
     return  stInformationalManager.get();
  } //getInformationalManager

  /**
   * Gets the information from the application context object.
   *
   * @param objectIdentifier A unique object identifier.
   *
   * @return The required object or null if one is not defined.
   */
  public static Object getFacadeScopeObject(final Integer objectIdentifier) {

    return getHiddenFacadeScopeObject(objectIdentifier);

  } // getFacadeScopeObject
  
  // ___________________________________________________________________________
  /**
   * Gets the information from the facade scope object.
   *
   * @param objectIdentifier A unique object identifier.
   *
   * @return The required object or null if one is not defined.
   */
  public static Object getFacadeScopeObject(final String objectIdentifier) {

    return getHiddenFacadeScopeObject(objectIdentifier);

  } // getFacadeScopeObject
  
  private static Object getHiddenFacadeScopeObject(final Object objectIdentifier) {

    // Requires setTransactionInfo to have run on this thread. Until then the hooks thread-local
    // holds no map.
    return stApplicationHooks.get().get(objectIdentifier);

  } // getHiddenFacadeScopeObject
  
  // ___________________________________________________________________________
  /**
   * Get the ejb context.
   *
   * @return EjbContext may be null
   */
  public static EJBContext getEJBContext() {

    // Since the EJB context may be null, ensure the TransactionInfo
    // object has been instantiated.
    if (getInfo() != null) {
      return getInfo().getInfoEJBContext();
    } else {
      return null;
    }

  }

  // ___________________________________________________________________________
  /**
   * Constructs a transaction information block for the specified program using
   * the provided arguments.
   * <p>
   * The newly constructed object is set as the current TransactionInfo.
   *
   * @param tranType The type of this transaction info.
   * @param method The business transaction that has created this transaction
   *        info.
   * @param context The EJB context if one is available otherwise specifying
   *        this parameter as null will result in no EJB context being
   *        available.
   * @param locale The program locale if one is available otherwise specifying
   *        this parameter as null will result in the default locale being
   *        used.
   *
   * @return A record containing the transaction information. See
   * {@link TransactionInfo}.
   */
  public static TransactionInfo setTransactionInfo(
    final TransactionType tranType, final BizTransaction method,
    final EJBContext context, final String locale) {

    // The constructor runs while the previous TransactionInfo is still current on this thread; see
    // setUserNameAndContext.
    final TransactionInfo ti = new TransactionInfo(tranType, method, context,
      locale);

    stTransactionInfo.set(ti);

    // Every new TransactionInfo starts with an empty hooks map, so facade scope objects do not
    // carry over between top-level programs.
    initApplicationHooks();

    // Set to a new StubbedDeferredProcessMethodCalls if stubbing is enabled.
    setupStubbedDeferredProcessMethodCalls();

    // The thread identifier starts at 1, so the first setTransactionInfo on a thread makes it 2
    // and each later one adds 1.
    incrementThreadIdentifier();

    return ti;

  } // setTransactionInfo

  /**
   * Initialize the map, the application hooks(object that live in application/facade scope).
   */
  private static void initApplicationHooks() {
    // Always set to a new HashMap.
    stApplicationHooks.set(new HashMap(kExpectedNumberOfApplicationHooks));

  }

  // ___________________________________________________________________________
  /**
   * Creates a new transaction info object given the values of the rest of the
   * parameters.
   *
   * @param tranType The type of this transaction info.
   * @param method The business transaction that has created this transaction
   *        info.
   * @param context The EJB context if one is available otherwise specifying
   *        this parameter as null will result in no EJB context being
   *        available.
   * @param locale The program locale if one is available otherwise specifying
   *        this parameter as null will result in the default locale being
   *        used.
   * @param bizDateTime the business date\time that the system is to use - if
   *        not required then pass in zero_date_time for default system
   *        date\time
   *
   * @return A record containing the transaction information. See
   * {@link TransactionInfo}.
   */
  public static TransactionInfo setTransactionInfo(
    final TransactionType tranType, final BizTransaction method,
    final EJBContext context, final String locale, final DateTime bizDateTime) {

    final TransactionInfo ti = setTransactionInfo(tranType, method, context,
      locale);

    // Assigned after construction. A zero date time here means the system time is used.
    ti.businessDateTime = bizDateTime;

    return ti;

  } // setTransactionInfo

  /**
   * This method is used to back up the complete <code>TransactionInfo</code>
   * object associated with the current thread to the top of the stack provided
   * in a <code>Stack</code> collection associated with the current thread.
   *
   * <br> <br>
   *
   * If the current top level program has not yet been started then make a note
   * of this fact in the stored surrounding information.
   *
   * @see norvora.util.transaction.TransactionInfo#restoreTransactionInfo()
   */
  public static void backUpTransactionInfo() {
    SurroundingInfo surroundingInfo = null;

    if (getInfo() != null) {
      surroundingInfo = new SurroundingInfo(
        stTransactionInfo.get(),

        stInformationalManager.get(),

        stApplicationHooks.get(), getProgramTimeStamp(),

        isSQLQueryCacheEnabled(), getUnderlyingProgramTimeStamp(),

        getDatabaseConnection(),

        getInfo().businessDateTime,

        stStubbedDeferredProcessMethodCalls.get(),

        stThreadIdentifier.get(),
        getCustomUserID());
    }

    // A null entry is pushed when no TransactionInfo exists yet. It keeps the stack depth matched,
    // so restoreTransactionInfo pops the same number of entries and skips the null.
    stSurroundingInfoStack.get().push(surroundingInfo);

  } // backUpTransactionInfo

  /**
   * This method is used to restore this thread's <code>TransactionInfo</code>
   * object to its previous state as defined by the <code>SurroundingInfo</code>
   * information at the top of the stack provided in the <code>Stack</code>
   * collection associated with the current thread.
   *
   * <br> <br>
   *
   * If the current top level program has not yet been started then this fact
   * will have been previously recorded when the thread's
   * <code>TransactionInfo</code> object was backed up. In this case do nothing.
   *
   * @see norvora.util.transaction.TransactionInfo#backUpTransactionInfo()
   */
  public static void restoreTransactionInfo() {
    // Must be paired with an earlier backUpTransactionInfo on this thread. java.util.Stack.pop
    // throws EmptyStackException when the stack is empty.
    final SurroundingInfo surroundingInfo = stSurroundingInfoStack.get().pop();

    if (surroundingInfo != null) {
      // This must come first: every setter below goes through getInfo() and must act on the
      // restored TransactionInfo.
      stTransactionInfo.set(surroundingInfo.getTransactionInfo());

      stInformationalManager.set(surroundingInfo.getInformationalManager());

      stApplicationHooks.set(surroundingInfo.getApplicationHooks());

      // The time stamps are restored from saved primitive copies, which undoes any change made to
      // them after the backup.
      setProgramTimeStamp(surroundingInfo.getProgramTimeStamp());

      setUnderlyingProgramTimeStamp(surroundingInfo.getUnderlyingProgramTimeStamp());

      setDatabaseConnection(surroundingInfo.getDatabaseConnection());

      // Reset the business date.
      getInfo().businessDateTime = surroundingInfo.getBusinessDateTime();

      setSQLQueryCacheEnabled(surroundingInfo.isSQLQueryCacheEnabled());

      stStubbedDeferredProcessMethodCalls.set(surroundingInfo.getStubbedDeferredProcessMethodCalls());

      stThreadIdentifier.set(surroundingInfo.getThreadIdentifier());
      
      setCustomUserID(surroundingInfo.getCustUserID());
    }

  } // restoreTransactionInfo

  /**
   * Creates a new InformationalManager to hold the informationals and then
   * sets it as the current InformationalManager for the transaction.
   *
   * @return The new Informational Manager
   */
  public static InformationalManager setInformationalManager() {
    final InformationalManager informationalManager = new InformationalManager();

    stInformationalManager.set(informationalManager);

    return informationalManager;

  } // setInformationalManager

  /**
   * Sets a record for application hooks.
   */
  public static void setFacadeScopeObject(final Integer objectIdentifier,
    final Object objectHook) {

    // Integer and String identifiers are kept as distinct keys, so 1 and "1" never collide.
    hiddenFacadeScopeObject(objectIdentifier, objectHook);

  }

  // ___________________________________________________________________________
  /**
   * Sets a record for application hooks.
   */
  public static void setFacadeScopeObject(final String objectIdentifier,
    final Object objectHook) {

    hiddenFacadeScopeObject(objectIdentifier, objectHook);

  }

  // ___________________________________________________________________________
  /**
   * Sets a record for application hooks.
   */
  private static void hiddenFacadeScopeObject(final Object objectIdentifier,
    final Object objectHook) {

    final HashMap<Object, Object> localMap = stApplicationHooks.get();

    // An existing entry under the same identifier is replaced.
    localMap.put(objectIdentifier, objectHook);

  } // hiddenFacadeScopeObject

  // ___________________________________________________________________________

  /**
   * Get this transaction info objects corresponding calls to deferred process
   * methods.
   *
   * @return StubbedDeferredProcessMethodCalls the stubbed deferred process
   * calls
   */
  public static StubbedDeferredProcessMethodCalls getStubbedDeferredProcessCalls() {
    return stStubbedDeferredProcessMethodCalls.get();
  }

  /**
   * Reset the stubbed deferred process method calls set, only done if
   * stubbed deferred processing is in use.
   */
  private static void setupStubbedDeferredProcessMethodCalls() {
    if (Configuration.useStubbedDeferredProcessing()) {
      stStubbedDeferredProcessMethodCalls.set(new StubbedDeferredProcessMethodCalls());
    } // end if
  }

  /**
   * Increments the thread identifier for this thread
   */
  private static void incrementThreadIdentifier() {
    // Reads the current value, defaulting to 1, and stores that value plus one.
    stThreadIdentifier.set(new Integer(getIdentifierForThisThread() + 1));
  }

  /**
   * Reads the system properties first to find the property. If not found,
   * reads the Bootstrap resource bundle. If property is not found,
   * it returns <code>null</code>.
   *
   * @param key The key to find the corresponding value.
   *
   * @return the value corresponding to the key as a String, or null if none
   *         found.
   */
  private static String getProperty(final String key) {
    String result = System.getProperty(key);

    if (result != null) {
      // A system property is returned untrimmed. Only the Bootstrap bundle value is trimmed.
      return result;
    }

    try {
      final ResourceBundle rb = ResourceBundle.getBundle("Bootstrap");
      result = rb.getString(key);
    } catch (final MissingResourceException e) {
      // The property doesn't exist so just quietly ignore the exception.
    }

    if (result != null) {
      result = result.trim();
    }

    return result;
  } // getProperty

  // ___________________________________________________________________________
  /**
   * Returns the stack trace for the given throwable as a string.
   *
   * @param e The throwable to be stack traced.
   *
   * @return The stack trace.
   */
  private static String exceptionStackTraceAsString(final Throwable e) {

    final StringWriter writer = new StringWriter();
    final PrintWriter w = new PrintWriter(writer);
    e.printStackTrace(w);

    return writer.toString();

  } // exceptionStackTraceAsString

  /**
   * Returns the current value of this thread's integer identifier.
   *
   * @return The identifier for this thread, 1 if none is set
   */
  public static int getIdentifierForThisThread() {

    Integer theIdentifier = stThreadIdentifier.get();

    // Only reachable if a restore sets the identifier to null. The thread-local's initial value is
    // 1.
    if (theIdentifier == null) {
      theIdentifier = new Integer(1);
    }

    return theIdentifier.intValue();

  } // getIdentifierForThisThread

  /**
   * A thread local for the thread identifier, with an initial value of 1.
   *
   * @see java.lang.ThreadLocal
   */
  static class SpecialisedThreadLocal extends ThreadLocal<Integer> {
    protected Integer initialValue() {
      return new Integer(1);
    } // SpecialisedThreadLocal.initialValue

  } // SpecialisedThreadLocal

  /**
   * Stack thread local implementation which initialises the stack.
   *
   * @see java.lang.ThreadLocal
   */
  static class StackThreadLocal extends ThreadLocal<Stack<SurroundingInfo>> {
    protected Stack<SurroundingInfo> initialValue() {
      // Initialise the stack
      return new Stack<SurroundingInfo>();
    } // StackThreadLocal.initialValue

  }

  /**
   * Clears the cached user type, so it is looked up again on next use.
   */
  public void clearUserType() {
    userType = null;
  }

  private boolean getInitializingUser() {
    // This reads the flag from the thread's current TransactionInfo. setInitializingUser writes it
    // on this instance.
    return getInfo().getInfoInitializingUser();
  }

  private boolean getInfoInitializingUser() {
    return initializingUser;
  }

  private void setInitializingUser(final boolean initializing) {
    initializingUser = initializing;
  }
}
