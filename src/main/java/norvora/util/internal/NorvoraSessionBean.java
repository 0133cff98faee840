package norvora.util.internal;

import norvora.util.audit.Audit;
import norvora.util.audit.ExternalOperationHook;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.exception.LocalisableString;
import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.mbean.NorvoraServerCoreStats;
import norvora.util.internal.perfinf.ejb.PerfInfInit;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.Trace;
import norvora.util.resources.TraceLogger;
import norvora.util.security.NorvoraSecurity;
import norvora.util.timer.TimerCallback;
import norvora.util.timer.TimerCallbackFactory;
import norvora.util.timer.TimerTask;
import norvora.util.trace.internal.EJBInvocationDifferentiator;
import norvora.util.transaction.TimerInfo;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.Date;
import norvora.util.type.DateTime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.persistence.PreRemove;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Logger;

/**
 *
 * This abstract class provides the generic invocation and exception handling
 * required for all Business Process Objects. All sub-classes require
 * the selection of a concrete class that implements the
 * <code>getTransactionType</code> method or the alternative invoke method
 * whereby the <code>TransactionInfo</code> transaction type can be provided
 * at runtime.
 *
 */
public abstract class NorvoraSessionBean implements TimedObject {

  /** Constant used for stripping out the .intf. from the business facades */
  private static final String kBizInterface = ".intf.";

  /**
   * Transaction info built from null values, used to recognise a transaction
   * that has not been set up.
   */
  private static TransactionInfo stNullTransactionInfo =
    TransactionInfo.setTransactionInfo(null, null, null, null);

  /**
   * Optional hook called before audited operations.
   */
  private static ExternalOperationHook stExternalOperationHookImpl;

  /* To manage adding in a JMX Timer */
  private static final JMXTimerManager kJmxTimerManager = new JMXTimerManager();

  /**
   * The callback to the full container.
   */
  @Resource private SessionContext sessionContext;

  /**
   * Optional collector of call statistics, only created when statistics
   * tracing is enabled.
   */
  private Statistics statistics;

  /**
   * Reads the business date/time from the argument field named by the method,
   * if any.
   *
   * @param bizMethod the method being invoked.
   * @param arguments the arguments of the call.
   * @return the business date/time, or null if none is defined or readable.
   */
  private DateTime getBusinessDateTimeValue(final BizMethod bizMethod,
    final Object[] arguments) {

    // Get the field to check the business DateTime value of
    // if field is not defined method annotation then don't
    // need to do anything else.
    final Field businessDateField = bizMethod.getBusinessDateField();

    // No annotated field means no business date, and arguments are not inspected.
    if (businessDateField == null) {
      return null;
    }

    // Get argument containing the business date field
    final int indexOfBizDateArg = bizMethod.getIndexOfBusinessDateParam();
    // The index comes from the method metadata, so arguments must be at least that long. A null
    // argument makes Field.get throw NullPointerException for an instance field, and that fails
    // the whole call.
    final Object argument = arguments[indexOfBizDateArg];

    try {

      // Get the field value and if it is a Date
      // Upon return, the reflected field's value
      // will be automatically unwrapped if necessary.
      final Object bizDateTime = businessDateField.get(argument);

      // If value is a Date recast as DateTime
      if (bizDateTime instanceof Date) {
        // A Date field is widened to its DateTime so callers see a single type.
        return ((Date) bizDateTime).getDateTime();
      }

      // A null field value returns null. Any type other than Date or DateTime throws
      // ClassCastException.
      return (DateTime) bizDateTime;

    } catch (final IllegalAccessException e) {
      // IllegalAccessException means that we could not
      // get field value so we return null.
      return null;
    }
  }

  /**
   * The main client access invocation mechanism. Each method call invocated by
   * the client is routed through this method. There are several method calls
   * available in this class to other than including this
   * user parameter argument.
   *
   * @param strLocale The program locale specification
   * @param strMethodName The method to invoke.
   * @param arguments The arguments to the method, each argument must be a
   * valid Java object.
   * @param customUserID This is the user identifier of the user being
   * impersonated (if a batch job identifier of the batch job user itself).
   * @param deferredUserName If this is a deferred method invocation, this is
   * the user name of the user that requested the operation.
   *
   * @return The return value of the method. All return values are valid
   * Java objects.
   *
   * @throws SvrRemoteException A serialised system or application exception.
   *
   */
  public Object invoke(final String strLocale, final String strMethodName,
    final Object[] arguments, final String customUserID,
    final String deferredUserName)
    throws SvrRemoteException {

    Object result = null;
    boolean success = false;
    Throwable ex = null;
    String programLocale = null;
    Connection databaseConnection = null;
    final String logName = determineLogName(strMethodName);
    final String methodNameWithDifferentiator = EJBInvocationDifferentiator
      .applyDifferentiator(strMethodName, arguments);
    // These steps run before the try block, so anything they throw reaches the caller unwrapped,
    // with no rollback and no finallyImpl.
    startStatistics(methodNameWithDifferentiator, arguments);

    UUID uuid = null;

    final boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();

    try {

      // Get the method.
      final BizMethod bizMethod = BizMethod.get(strMethodName);

      // Get the business date/time value if defined.
      final DateTime businessDateTime = getBusinessDateTimeValue(bizMethod,
        arguments);

      // The transaction info must be set up before begin, and before anything below calls getInfo.
      TransactionInfo.setTransactionInfo(getTransactionType(), bizMethod,
        sessionContext, strLocale, businessDateTime);

      TransactionInfo.setInformationalManager();

      TransactionInfo.getInfo().begin();

      // Check if we need to open non-transactional connection
      final boolean isTransactional = bizMethod.transactional();

      // Check if we need to open non-transactional connection.
      if (!isTransactional) {
        // A non-transactional method gets its connection before the factory runs. The same
        // connection is saved below and closed after commit.
        TransactionInfo.getInfo().openConnection();
      }

      // get the business object from the factory method
      final Object bizObject = bizMethod.getFactoryMethod().invoke(
        new Object[] {null, null});

      // get the program user
      final String userName = TransactionInfo.getInfo().getInfoProgramUser();

      // For deferred processing - keep deferred user name.
      final boolean isDeferredTransactionType =
          getTransactionType().equals(
              TransactionInfo.TransactionType.kDeferred);

      // Only deferred beans record the requesting user. Other types leave the scope object unset.
      if (isDeferredTransactionType) {
        TransactionInfo.setFacadeScopeObject("DeferredUserName",
            deferredUserName);
      }

      populateLoggingMDC(deferredUserName, userName,
          isDeferredTransactionType);

      // The uuid stays null unless an in-flight entry was started, and finallyImpl ends only a
      // non-null uuid.
      if (jmxEnabled && NorvoraJMX.getInFlightDataCollector().isEnabled()) {
        uuid = NorvoraJMX.getInFlightDataCollector().started(
            ApplicationLayer.ejb,
            new InFlightData(userName, methodNameWithDifferentiator));
      }

      // Check if we need to start timer.
      kJmxTimerManager.startJMXTimer(this);

      // Store custom user ID.
      TransactionInfo.setCustomUserID(customUserID);

      // determine the program locale
      programLocale = TransactionInfo.getProgramLocale();

      // the security code uses the connection
      if (TransactionInfo.getInfo().getInfoConnection() == null) {
        // Security runs after this, so a connection must exist even for transactional methods that
        // have not opened one yet.
        TransactionInfo.getInfo().openConnection();
      }

      // The check runs before auditing and before the business method, so an unauthorised call is
      // never audited and never reaches the hook.
      checkSecurity(strMethodName, userName);
      logMethodInvocation(logName, strMethodName, userName,
          programLocale, methodNameWithDifferentiator);

      if (bizMethod.isAudited()) {
        Audit.logMethod();

        final ExternalOperationHook externalOperationHookImpl = getExternalOperationHook();

        if (externalOperationHookImpl != null) {
          // The hook sees the raw arguments before the method runs. An exception here fails and
          // rolls back the call.
          externalOperationHookImpl.preOperation(arguments);
        }
      }

      // Check if nested non transactional.
      if (!isTransactional) {
        // Set our nonTransactional Connection.
        databaseConnection = TransactionInfo.getInfo().getInfoConnection();
      }

      // Exceptions from the business method arrive wrapped in InvocationTargetException and are
      // unwrapped below, so HandleException sees the business exception.
      result = bizMethod.getMethod().invoke(bizObject, arguments);

      // The commit comes before the non-transactional connection is restored and closed.
      TransactionInfo.getInfo().commit();

      // Check if nested non transactional and reset
      // database connection.
      if (!isTransactional) {
        // Set our nonTransactional Connection.
        TransactionInfo.getInfo().setInfoConnection(databaseConnection);
        // Close our non transactional connection.
        if (databaseConnection != null) {
          // The saved connection is put back into the transaction info before it is closed, so
          // closeConnection below works on that same connection.
          databaseConnection.close();
        }
      }

      TransactionInfo.getInfo().closeConnection();

      if (Configuration.useStubbedDeferredProcessing()) {

        // This runs only after commit. If it throws, success stays false and the client sees a
        // failure even though the work is committed.
        TransactionInfo.enactStubbedDeferredProcessCalls();
      }

      success = true;
    } catch (final InvocationTargetException e) {
      ex = e.getTargetException();
    } catch (final Throwable t) {
      ex = t;
    } finally {
      // Writes the trace statistics.
      if (statistics != null) {
        // Statistics are written before finallyImpl, because finallyImpl throws on failure.
        statistics.writeStats(ex == null);
      }

      // On failure this throws SvrRemoteException, so the result below is returned only on
      // success.
      finallyImpl(success, strMethodName, logName, ex, programLocale, uuid,
        jmxEnabled, methodNameWithDifferentiator);
    }
    return result;
  }

  /**
   * The MDC keys "user" and "alternateuserid" are written on every call.
   */
  private void populateLoggingMDC(final String deferredUserName,
      final String userName, final boolean isDeferredTransactionType) {
    final boolean alternateLoginID = Configuration
        .getBooleanProperty("norvora.security.altlogin.enabled");

    if (isDeferredTransactionType) {

      final boolean useDeferredUserName = Configuration
          .getBooleanProperty("norvora.trace.deferred.user.name");

      if (useDeferredUserName) {
        // A null deferred user name leaves the thread's previous "user" value in place.
        populateUserMDC(deferredUserName, "user");

        if (alternateLoginID) {

          final String deferredAlternateLoginID = TransactionInfo.getInfo()
              .getAlternateLoginIDForUser(deferredUserName);
          populateUserMDC(deferredAlternateLoginID, "alternateuserid");
        } else {
          // An empty string is written instead of null, because populateUserMDC skips null. This
          // clears any value left by an earlier call on the thread.
          populateUserMDC("", "alternateuserid");
        }

      } else {
        populateUserMDC(userName, "user");
        populateUserMDC("", "alternateuserid");
      }

    } else {

      populateUserMDC(userName, "user");

      if (alternateLoginID) {
        final String loggedUserName = TransactionInfo.getInfo()
            .getLoggedInUsername();

        populateUserMDC(loggedUserName, "alternateuserid");
      } else {
        populateUserMDC("", "alternateuserid");
      }
    }
  }

  /**
   * ThreadContext is per thread, so values persist between calls on a pooled thread until
   * overwritten. Null never overwrites them.
   */
  private void populateUserMDC(final String userName, final String propertyName) {
    if (userName != null) {

      final String threadContext = ThreadContext.get(propertyName);
      if (!userName.equals(threadContext)) {
        ThreadContext.put(propertyName, userName);
      }
    }
  }

  /**
   * @see #invoke(String, String, Object[], String, String)
   */
  public Object invoke(final String strLocale, final String strName,
    final Object[] arguments)
    throws SvrRemoteException {

    // -- allow the bean methods to be overloaded by the caller and still call
    // up into this method
    return invoke(strLocale, strName, arguments, null, null);
  }

  /**
   * @see #invoke(String, String, Object[], String, String)
   */
  public Object invoke(final String strName, final Object[] arguments)
    throws SvrRemoteException {

    return invoke(null, strName, arguments, null, null);
  }

  /**
   * @see #invoke(String, String, Object[], String, String)
   */
  public Object invoke(final String strName, final Object[] arguments,
    final String customUserID, final String deferredUserName)
    throws SvrRemoteException {

    return invoke(null, strName, arguments, customUserID, deferredUserName);
  }

  /**
   * The main client access invocation mechanism. Each method call invocated by
   * the client is routed through this method. There are several method calls
   * available in this class that bypass including this user parameter argument.
   *
   * @param instance The instance object to invoke.
   * @param arguments The arguments to the method, each argument must be a
   * valid Java object.
   * @param methodInfo has details about method to invoke.
   * @param customUserID This is the userIdentifier of the user being
   * impersonated (if a batch job, the identifier of the batch job user itself).
   *
   * @return The return value of the method. All return values are valid Java
   * objects.
   *
   * @throws SvrRemoteException A serialised system or application exception.
   *
   */
  public final Object invoke(final Object instance, final Object[] arguments,
    final MethodInfo methodInfo, final String customUserID)
    throws SvrRemoteException {

    Object result = null;
    boolean success = false;
    Throwable ex = null;
    String programLocale = null;
    Connection databaseConnection = null;
    final String strMethodName = methodInfo.getName();
    final Method method = methodInfo.getMethod();

    // Check if we should add differentiator to divide work into
    // units.
    final String methodNameWithDifferentiator = EJBInvocationDifferentiator
      .applyDifferentiator(strMethodName, arguments);
    startStatistics(methodNameWithDifferentiator, arguments);
    final String logName = determineLogName(strMethodName);

    UUID uuid = null;
    final boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();

    try {
      // Get the method.
      final BizMethod bizMethod = BizMethod.get(strMethodName);

      // Get the business date time value.
      final DateTime businessDateTime = getBusinessDateTimeValue(bizMethod,
        arguments);

      // This path registers methodInfo rather than bizMethod and passes no locale. bizMethod is
      // still looked up by name for the business date and the transactional flag, so the name must
      // be known to BizMethod.get.
      TransactionInfo.setTransactionInfo(getTransactionType(), methodInfo,
        sessionContext, null, businessDateTime);

      TransactionInfo.setInformationalManager();

      TransactionInfo.getInfo().begin();

      // Check if we need to open non-transactional connection
      final boolean isTransactional = bizMethod.transactional();

      // Check if we need to open non-transactional connection.
      if (!isTransactional) {
        TransactionInfo.getInfo().openConnection();
      }

      // get the program user
      final String username = TransactionInfo.getInfo().getInfoProgramUser();

      // This path neither stores the deferred user name nor populates the logging MDC.
      if (jmxEnabled && NorvoraJMX.getInFlightDataCollector().isEnabled()) {
        uuid = NorvoraJMX.getInFlightDataCollector().started(
            ApplicationLayer.ejb,
            new InFlightData(username, methodNameWithDifferentiator));
      }

      // Check if we need to start timer.
      kJmxTimerManager.startJMXTimer(this);

      // Store custom user ID.
      TransactionInfo.setCustomUserID(customUserID);

      // determine the program locale
      programLocale = TransactionInfo.getProgramLocale();

      // the security code uses the connection
      if (TransactionInfo.getInfo().getInfoConnection() == null) {
        TransactionInfo.getInfo().openConnection();
      }

      checkSecurity(strMethodName, username);
      logMethodInvocation(logName, strMethodName, username,
          programLocale, methodNameWithDifferentiator);

      // Auditing here follows methodInfo.isAudited, not the BizMethod flag.
      if (methodInfo.isAudited()) {
        Audit.logMethod();

        final ExternalOperationHook externalOperationHookImpl = getExternalOperationHook();

        if (externalOperationHookImpl != null) {
          externalOperationHookImpl.preOperation(arguments);
        }
      }

      // Check if nested non transactional.
      if (!isTransactional) {
        // Set our nonTransactional Connection.
        databaseConnection = TransactionInfo.getInfo().getInfoConnection();
      }

      // The method runs on the caller's instance, so no factory method is involved.
      result = method.invoke(instance, arguments);

      TransactionInfo.getInfo().commit();

      // Check if nested non transactional and reset
      // database connection.
      if (!isTransactional) {
        // Set our nonTransactional Connection.
        TransactionInfo.getInfo().setInfoConnection(databaseConnection);
        // Close our non transactional connection.
        if (databaseConnection != null) {
          databaseConnection.close();
        }
      }

      TransactionInfo.getInfo().closeConnection();

      if (Configuration.useStubbedDeferredProcessing()) {

        TransactionInfo.enactStubbedDeferredProcessCalls();
      }

      success = true;
    } catch (final InvocationTargetException e) {
      ex = e.getTargetException();
    } catch (final Throwable t) {
      ex = t;
    } finally {
      if (statistics != null) {
        statistics.writeStats(ex == null);
      }
      finallyImpl(success, strMethodName, logName, ex, programLocale, uuid,
        jmxEnabled, methodNameWithDifferentiator);
    }
    return result;
  }

  /**
   * <p>
   * The main client access invocation mechanism. Each method call invoked by
   * the client is routed through this method. There are several method calls
   * available in this class that bypass including the this userIdentifier
   * parameter argument.
   * <p>
   *
   * @param instance reference to implementation object.
   *
   * @param arguments invocation arguments, each argument must be a valid Java
   * object.
   *
   * @param methodInfo reference to a MethodInfo reference; provides lookup
   * functionality for a specific operation method.
   *
   * @return an invocation operation result, represented by a valid Java object.
   *
   * @throws SvrRemoteException serialised system or application exception.
   *
   */
  public final Object invoke(final Object instance, final Object[] arguments,
    final MethodInfo methodInfo)
    throws SvrRemoteException {

    return invoke(instance, arguments, methodInfo, null);
  }

  /**
   * Initialises the performance infrastructure if needed.
   */
  @PostConstruct
  public void create() {
    // This runs once per bean instance.
    PerfInfInit.get().initIfNeeded();
  }

  /**
   * Flushes the collected statistics.
   */
  @PreRemove
  public void remove() {
    // Flush the statistics objects -- but only if they have been
    // allocated. If statistics tracing is off they will not have been
    // allocated.
    if (statistics != null) {
      statistics.flush();
    }
  }

  /**
   * Sets the session context of this bean.
   *
   * @param context the session context to use.
   */
  protected void setOnlySessionContext(final SessionContext context) {
    sessionContext = context;
  }

  /**
   * Obtains the context of the bean for internal use within the session bean
   * component.
   *
   * @return <code>SessionContext</code> of this bean.
   */
  protected final SessionContext getSessionContext() {
    return sessionContext;
  }

  /**
   * The main implementation required by all container implementations, this
   * method provides the type of transaction management desired by the
   * application.
   *
   * @return The selection of <code>TransactionType</code> for this bean.
   */
  protected abstract TransactionInfo.TransactionType getTransactionType();

  /**
   * Starts statistics collection when statistics tracing is enabled.
   */
  private void startStatistics(final String strMethodName,
    final Object[] arguments) {
    // The property is read on every call. The Statistics object is created once per bean instance
    // and then reused.
    if (Configuration.getBooleanProperty("norvora.test.trace.statistics")) {
      if (statistics == null) {
        statistics = Statistics.newInstance();
        statistics.initialize();
      }

      statistics.startStats(strMethodName, arguments);
    }
  }

  /** Logs the method invocation when server call tracing is enabled. */
  private void logMethodInvocation(final String logName,
    final String strMethodName, final String userName,
    final String programLocale, final String methodNameWithDifferentiator) {

    if (Trace.tracingServerCalls()) {
      final Logger invokeLogger = TraceLogger.getTraceLogger(logName);
      final LocalisableString localisedMessage = new LocalisableString(
        INFRASTRUCTURE.LOG_ID_METHOD_INVOKED_BY_USER);
      localisedMessage.arg(methodNameWithDifferentiator);
      localisedMessage.arg(userName);
      localisedMessage.arg(programLocale);
      invokeLogger.info(localisedMessage.getMessage());
    }
  }

  /**
   * Determines the trace logger name for the method, once per method
   * invocation.
   */
  private String determineLogName(final String strMethodName) {
    String logName;
    if (Trace.tracingServerCalls()) {
      // A name with no dot, or one starting with a dot, is used whole.
      if (strMethodName.indexOf(".") > 0) {
        logName = strMethodName.substring(0,
            strMethodName.lastIndexOf("."));
        logName = logName.substring(Math.max(0, logName.indexOf(".")));
        logName = StringUtil.replace(logName,
            NorvoraSessionBean.kBizInterface, ".");
        logName = "Trace.ServerCalls." + logName;
      } else {
        logName = "Trace.ServerCalls." + strMethodName;
      }
    } else {
      logName = "Trace";
    }
    return logName;
  }

  /**
   * Logs the outcome of the call, rolls back on failure and records the JMX
   * statistics. On failure the remote exception is thrown.
   */
  private void finallyImpl(final boolean success, final String strMethodName,
    final String logName, final Throwable ex, final String programLocale,
    final UUID uuId, final boolean jmxEnabled,
    final String methodNameWithDifferentiator)
    throws SvrRemoteException {

    long millitm = 0L;

    // This is an identity comparison against the null-built instance. Without a transaction set up
    // for this call, the execution time stays 0.
    if ((TransactionInfo.getInfo() != null)
      && (TransactionInfo.getInfo() != NorvoraSessionBean.stNullTransactionInfo)) {
      millitm = TransactionInfo.getProgramExecutionTime();
    }

    try {
      if (!success) {
        /* Rollback the transaction if we have not committed already */
        try {
          if ((TransactionInfo.getInfo() != null)
            && (TransactionInfo.getInfo() != NorvoraSessionBean.stNullTransactionInfo)) {

            // Rollback is attempted only for a transaction that was actually set up.
            TransactionInfo.getInfo().rollback();
            TransactionInfo.getInfo().closeConnection();
          }
        } catch (final Throwable t) {}

        if (Trace.tracingServerCalls()) {
          final Logger invokeLogger = TraceLogger.getTraceLogger(logName);

          final LocalisableString localisedFailureMessage = new LocalisableString(
            INFRASTRUCTURE.LOG_ID_INVOKE_FAILURE);
          localisedFailureMessage.arg(millitm);
          localisedFailureMessage.arg(methodNameWithDifferentiator);
          invokeLogger.info(localisedFailureMessage.getMessage());
        }
        // Pass on the exception as a serialisable remote exception.
        throw HandleException.getRemoteException(ex, programLocale);
      }
      if (Trace.tracingServerCalls()) {
        final Logger invokeLogger = TraceLogger.getTraceLogger(logName);

        final LocalisableString localisedSuccessMessage = new LocalisableString(
          INFRASTRUCTURE.LOG_ID_INVOKE_SUCCESS);
        localisedSuccessMessage.arg(millitm);
        localisedSuccessMessage.arg(methodNameWithDifferentiator);
        invokeLogger.info(localisedSuccessMessage.getMessage());
      }
    } finally {
      if (jmxEnabled) {
        try {
          NorvoraServerCoreStats.addBPOMethodStats(
            methodNameWithDifferentiator, millitm, !success);
        } finally {
          if (uuId != null) {
            NorvoraJMX.getInFlightDataCollector().ended(uuId);
          }
        }
      }
    }
  }

  /** Checks that the user is authorised to call the method. */
  private void checkSecurity(final String strMethodName, final String userName)
    throws AppException, InformationalException {

    // strip out .intf.
    final String tempMethodName = StringUtil.replace(strMethodName,
      NorvoraSessionBean.kBizInterface, ".");

    // perform the authorisation check
    if (!NorvoraSecurity.authoriseFID(tempMethodName, userName)) {
      throw new AppException(INFRASTRUCTURE.ID_SECURITY_CHECK_FAILED);
    }
  }

  /**
   * Returns the external operation hook named by the configuration. The
   * first call loads and instantiates the implementor; later calls return
   * the cached instance.
   * @return the (cached) hook, or null if none is configured.
   */
  private static synchronized ExternalOperationHook getExternalOperationHook()
    throws AppRuntimeException {

    // Only a loaded hook is cached. When none is configured, the property is read again on every
    // audited call.
    if (stExternalOperationHookImpl != null) {
      return stExternalOperationHookImpl;
    }

    final String implClass = Configuration
      .getProperty("norvora.custom.external.operation.hook");

    // A blank or space-only property means no hook is used.
    if (StringUtil.isNullOrEmpty(StringUtil.rtrimSpacesOnly(implClass))) {
      return null;
    }

    try {
      // Any load or instantiation failure becomes AppRuntimeException, which fails the audited
      // call that triggered it.
      stExternalOperationHookImpl =
        (ExternalOperationHook) Class.forName(implClass).newInstance();

    } catch (final ClassNotFoundException e) {
      throw new AppRuntimeException(e);
    } catch (final IllegalAccessException e) {
      throw new AppRuntimeException(e);
    } catch (final InstantiationException e) {
      throw new AppRuntimeException(e);
    }

    return stExternalOperationHookImpl;
  }

  /**
   * @see javax.ejb.TimedObject#ejbTimeout(javax.ejb.Timer)
   */
  @Override
  public void ejbTimeout(final Timer timer) {

    // Make the timer available during the call.
    TimerInfo.setTlEJBTimer(timer);

    // The timer info must be a TimerTask, or a ClassCastException escapes before the try.
    final TimerTask task = (TimerTask) timer.getInfo();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("Tick: " + timer + " / " + task);
    }

    final Object[] noArgs = new Object[0];
    final Object[] oneArg = new Object[] {task.argument};
    Object[] args;
    // A timer with no argument invokes the method with an empty argument array, never with a
    // single null.
    if (task.argument != null) {
      args = oneArg;
    } else {
      args = noArgs;
    }

    try {
      // do the custom invocation but stub out the locale.
      invoke(task.methodName, args, task.userID, null);

    } catch (final Exception ex) {
      // Display a stack trace and use the error handler if defined.
      ex.printStackTrace(System.out);
      // The error handler is optional. A null callback just skips it, and the rollback below still
      // happens.
      final TimerCallback callback = TimerCallbackFactory
        .newInstance(task.errorHandlerName);

      if (callback != null) {
        callback.handleError(ex, task);
      }

      // Inform the container that we encountered an error.
      getSessionContext().setRollbackOnly();

    } finally {
      // The thread's timer is cleared on every path so it does not leak into later calls on the
      // thread.
      TimerInfo.setTlEJBTimer(null);
    }
  }
}
