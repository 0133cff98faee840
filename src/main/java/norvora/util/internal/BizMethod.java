package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.LocalisableString;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;
import norvora.util.type.FacadeMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a Business Method that has been configured in the application.
 * <p>
 * An instance of this class will be created for each business method (interface
 * + method name).
 */
public final class BizMethod implements BizTransaction {

  /**
   * The cache of BizMethod instances.
   */
  private final static HashMap<String, BizMethod> kCachedMethods = new HashMap<String, BizMethod>();
  /**
   * Names of business interfaces already scanned. The name is added before the class is loaded, so
   * an interface that failed to load is not retried and later lookups find no method.
   */
  private final static Set<String> kCachedBizIntfs = new HashSet<String>();

  /**
   * The factory method of the business interface.
   */
  private Method factoryMethod;

  /**
   * The qualified method name.
   */
  private final String methodName;
  
  /**
   * Set by initialise. Null until the first lookup of this method.
   */
  private Method method;

  /**
   * Stays 0 when no business date is configured, so check businessDateField for null before using
   * this index.
   */
  private int indexOfBusinessDateParam;
  
  private Field businessDateField;
  
  private final String bizDateFieldInfo;

  /**
   * Is this method executed as part of a transaction?
   */
  private final boolean isTransactional;

  /**
   * Is this method audited?
   */
  private final boolean isAudited;

  /**
   * Set only as the last step of initialise. If initialise throws part-way, the next lookup
   * initialises again.
   */
  private boolean isInitialised;

  /**
   * Constructor.
   *
   * @param name
   *          The name of the business method.
   * @param transactional
   *          True if this method is invoked transactionally.
   * @param audited
   *          True if this method is audited.
   * @param bizDateFieldInfo
   *          The business date parameter index and field name, separated by a period.
   */
  private BizMethod(String name, boolean transactional, boolean audited, String bizDateFieldInfo) {
    this.methodName = name;
    this.isTransactional = transactional;
    this.isAudited = audited;
    this.bizDateFieldInfo = bizDateFieldInfo;
  }

  public Method getMethod() {
    return method;
  }

  public Method getFactoryMethod() {
    return factoryMethod;
  }

  public boolean isAudited() {
    return isAudited;
  }

  /**
   * Gets the business method with the specified name. The name of the method
   * must be the fully qualified class name followed by the method name.
   * <p>
   * For example, if the class name is <tt>A.B.C</tt> and the method is called
   * <tt>method</tt>, then the name of the method would be
   * <tt>A.B.C.method</tt>.
   *
   * @param name
   *          The name of the business method.
   *
   * @return An instance of the business method.
   *
   * @throws AppRuntimeException
   */
  public static synchronized BizMethod get(String name) throws AppRuntimeException {
    // Throws rather than returning null. Use bizMethodExists to test for a method.
    BizMethod result = null;
    result = getBizMethod(name);
    if (result == null) {
      // Method not configured
      AppException e = new AppException(
        INFRASTRUCTURE.RUN_ID_METHOD_NOT_IN_APP);
      e.arg(name);
      throw new AppRuntimeException(e);
    }
    return result;
  }

  /**
   * Checks if the specified method exists
   *
   * @param name
   *          The name of the business method.
   *
   * @return True if this method exists; false otherwise.
   * @throws AppRuntimeException
   */
  public static synchronized boolean bizMethodExists(String name) throws AppRuntimeException {
    // This can still throw: the first lookup scans the interface and initialises the method, and
    // either step may raise an exception.
    BizMethod bizMethod = getBizMethod(name);

    if (bizMethod == null) {
      return false;
    }
    return true;
  }

  /**
   * Not synchronized itself. The caches are plain HashMap/HashSet, so callers must hold the class
   * lock, as both public callers do.
   */
  private static BizMethod getBizMethod(String name) throws AppRuntimeException {

    BizMethod result = kCachedMethods.get(name);
    if (result != null) {
      // Entries are cached uninitialised and resolved lazily. Only methods that are actually
      // requested look up their factory.
      if (!result.isInitialised) {
        result.initialise();
      }
      return result;
    }

    // First time we have looked for this method. Initialise business methods
    // for application. Search the cache again.
    initApplicationMethods(name);
    // The scan stored every facade method of the interface, not only this one. The others stay
    // uninitialised until they are requested.
    result = kCachedMethods.get(name);

    if (result != null) {
      result.initialise();
    }
    return result;

  }

  /**
   * Put an instance of BizMethod into the cache.
   *
   * @param name
   *          The name of the business method.
   * @param transactional
   *          True if this method is invoked transactionally.
   * @param audited
   *          True if this method is audited.
   * @param bizDateFieldInfo
   *          The business date parameter index and field name, separated by a period.
   */
  private static void put(String name, boolean transactional, boolean audited, String bizDateFieldInfo) {

    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
      LocalisableString methodNameForLog =
          new LocalisableString(INFRASTRUCTURE.LOG_ID_METHOD_NAME);
      methodNameForLog.arg(name);

      Trace.kTopLevelLogger.debug(methodNameForLog.getMessage());

    }
    // A later put with the same name replaces the entry. Parent interfaces are loaded first, so an
    // interface's own declaration wins. Overloads collapse into one entry.
    kCachedMethods.put(name, new BizMethod(name, transactional, audited, bizDateFieldInfo));
  }
  
  private void initialise() {

    // m[0] is the factory's newInstance method and m[1] is the business method.
    Method[] m = BizNameParser.getFactoryMethodForBizMethod(methodName);

    factoryMethod = m[0];

    method = m[1];
    
    setBizDateField();
    
    GuiceInit.getInjector();
    
    // Set last so that an exception from any step above leaves the method to be initialised again
    // on the next lookup.
    isInitialised = true;    
  }
  
  private void setBizDateField() {
    // The format is "index.fieldName". For example, "1.effectiveDate" means field effectiveDate
    // declared on the type of parameter 1. Info with no period, or an index at or beyond the
    // parameter count, is ignored. A non-numeric index throws NumberFormatException.
    if(!bizDateFieldInfo.equals("")) {
      int periodPos = bizDateFieldInfo.indexOf(".");
      
      if(periodPos != -1) {
        int indxOfBizDateParam = Integer.valueOf(bizDateFieldInfo.substring(0, periodPos));
        String bizDateFieldName = bizDateFieldInfo.substring(periodPos + 1);
        Class<?>[] parameters = method.getParameterTypes();
        int parametersLength = parameters.length;

        if(indxOfBizDateParam < parametersLength) {
          Class<?> parameter = parameters[indxOfBizDateParam];
          
          try {
            indexOfBusinessDateParam = indxOfBizDateParam;
            // getDeclaredField finds only fields declared on the parameter class itself, not
            // inherited ones. The index is stored before the lookup, so a missing field still
            // leaves it set.
            businessDateField = parameter.getDeclaredField(bizDateFieldName);
          } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
          }  
        }
      }
    }
  }

  private static void initApplicationMethods(String name) throws AppRuntimeException {
    String bizIntfName = BizNameParser.getBizIntfName(name);
    if (kCachedBizIntfs.contains(bizIntfName)) {
      return;
    }
    kCachedBizIntfs.add(bizIntfName);
    Class<?> theClass;
    try {
      theClass = Class.forName(bizIntfName);
    } catch (ClassNotFoundException e) {
      AppException ae = new AppException(
        INFRASTRUCTURE.RUN_ID_APP_NOT_LOADED, e);
      ae.arg(name);
      throw new AppRuntimeException(ae);
    }

    // Empty when the name has no ".intf." package. The audit property key then starts with a
    // period.
    String bizIntfAuditName = BizNameParser.getBizIntfAuditName(bizIntfName);

    loadMethods(theClass, bizIntfName, bizIntfAuditName, false);

    if (Trace.atLeast(Trace.kTraceUltraVerbose)) {
      LocalisableString appClassName =
          new LocalisableString(INFRASTRUCTURE.LOG_ID_APP_CLASS_NAME);
      appClassName.arg(bizIntfName);

      Trace.kTopLevelLogger.debug(appClassName.getMessage());

      LocalisableString classpath =
          new LocalisableString(INFRASTRUCTURE.LOG_ID_CLASSPATH);
      classpath.arg(Configuration.getProperty("java.class.path"));

      Trace.kTopLevelLogger.debug(classpath.getMessage());

    }
  }

  private static void loadMethods(Class<?> bizIntfClass, String bizIntfName, String bizIntfAuditName,
      boolean parentFacade) {

    // Without @BizInterface an interface contributes no methods, and its own parent interfaces are
    // not searched either.
    BizInterface bizAnnotation = bizIntfClass.getAnnotation(BizInterface.class);
    if (bizAnnotation == null) {
      // No business methods found
      return;
    }

    // isFacade, not parentFacade, is passed down. A facade therefore makes its direct parents'
    // methods facade methods, but grandparents only when the parent is a facade too.
    final boolean isFacade = bizAnnotation.value() == BizInterfaceType.FACADE;

    for (Class<?> superClass : bizIntfClass.getInterfaces()) {
      // Recurse to include methods in parent interfaces.
      loadMethods(superClass, bizIntfName, bizIntfAuditName, isFacade);
    }

    for (Method bizMethod : bizIntfClass.getDeclaredMethods()) {
      
      final FacadeMethod fm = bizMethod.getAnnotation(FacadeMethod.class);
      
      // There are 3 conditions that report that a given method is part of the Facade:
      // 1) parentFacade - when the parent interface is a facade interface
      // 2) isFacade - when the interface is a facade interface
      // 3) @FacadeMethod annotation was supplied with the method
      if(parentFacade || isFacade || fm != null) {
        // Defaults when there is no @FacadeMethod: transactional, not audited, and no business
        // date.
        boolean transactional = true;
        boolean audit = false;
        String bizDate = "";
  
        if (fm != null) {
          transactional = fm.tx();
          audit = fm.audit();
          bizDate = fm.bizDate();
        }
  
        // check for an override in the properties file
        String methodName = bizMethod.getName();
  
        // Only audit can be overridden. For interface norvora.product.intf.Product and method
        // submit, the key is "norvora.audit.opaudittrail.norvora.product.Product.submit".
        audit = Configuration.getBooleanProperty(
            bizIntfAuditName + "." + methodName, audit);
        // Inherited methods are registered under the scanned interface's name, not the parent's.
        String fullMethodName = bizIntfName + "." + methodName;
        put(fullMethodName, transactional, audit, bizDate);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return methodName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean transactional() {
    return isTransactional;
  }

  public Field getBusinessDateField() {
    return businessDateField;
  }

  public int getIndexOfBusinessDateParam() {
    return indexOfBusinessDateParam;
  }
}
