package norvora.util.internal;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.StringUtil;

import java.lang.reflect.Method;

/**
 * Utility class to derive class, factory, audit and application names from
 * business method names.
 */
public abstract class BizNameParser  {

  /** application class name ".Application" */
  private static final String kApplicationClassName = ".Application";

  /** business interface word ".intf." */
  private static final String kBizInterfaceWord = ".intf.";

  /** "factory" word '.fact.' */
  private static final String kFactoryWord = ".fact.";

  private static final String kAuditPrefix = "norvora.audit.opaudittrail.";

  private BizNameParser() {}

  /**
   * For a business method name, return a suitable business interface factory
   * method.
   *
   * @param methodName Fully-qualified business method name.
   * @return A factory method and the business method.
   * @throws AppRuntimeException
   */
  public static Method[] getFactoryMethodForBizMethod(String methodName)
    throws AppRuntimeException {

    // Find the class name of the business method by looking for the last
    // '.' in the method name
    int positionOfFinalDot = methodName.lastIndexOf(".");
    // A name without a period gives -1 here, and substring throws StringIndexOutOfBoundsException.
    String strClassName = methodName.substring(0, positionOfFinalDot);

    // For example, norvora.product.intf.Product gives factory class
    // norvora.product.fact.ProductFactory once "Factory" is appended below.
    String strFactoryName = StringUtil.replace(strClassName, kBizInterfaceWord, kFactoryWord);

    Class<?> bizInterfaceClass = null;

    // The factory must declare a no-argument newInstance itself. getDeclaredMethod does not see
    // inherited methods.
    Method factoryMethod = null;
    try {
      // Class name
      bizInterfaceClass = Class.forName(strClassName);
      // Get the factory
      Class<?> factoryClass = Class.forName(strFactoryName + "Factory");
      // Get the factory creation method
      factoryMethod = factoryClass.getDeclaredMethod("newInstance");
    } catch (ClassNotFoundException e) {
      throw new AppRuntimeException(
        INFRASTRUCTURE.RUN_ID_CANT_FIND_FACTORY_METHOD, e);
    } catch (NoSuchMethodException e) {
      throw new AppRuntimeException(
        INFRASTRUCTURE.RUN_ID_CANT_FIND_FACTORY_METHOD, e);
    }

    String methodNameUnqualified =
      methodName.substring(positionOfFinalDot + 1);

    // Methods declared on the interface are searched before inherited public ones. The first name
    // match wins, and overloads are not told apart by their parameters.
    Method[] allOwnMethods = bizInterfaceClass.getDeclaredMethods();
    for (int i = 0; i < allOwnMethods.length; i++) {
       if (methodNameUnqualified.equals(allOwnMethods[i].getName())) {
       return new Method[] { factoryMethod, allOwnMethods[i] };
      }
    }

    Method[] allMethods = bizInterfaceClass.getMethods();
    for (int i = 0; i < allMethods.length; i++) {
      if (methodNameUnqualified.equals(allMethods[i].getName())) {
        return new Method[] { factoryMethod, allMethods[i] };
      }
    }

    AppException methodError = new AppException(
      INFRASTRUCTURE.RUN_ID_CANT_FIND_BUSINESS_METHOD);
    methodError.arg(methodName);
    throw new AppRuntimeException(methodError);
  }

  /**
   * For a business method name, return the business interface. For example,
   *
   * <ul>
   * <li><code>getBizIntfName("norvora.product.intf.Product.abc")</code> returns
   * <code>"norvora.product.intf.Product"</code> </li>
   * <li><code>getBizIntfName("norvora.product.intf.product.Product.abc")</code>
   * returns <code>"norvora.product.intf.product.Product"</code>.</li>
   * </ul>
   *
   * @param methodName Qualified business method name.
   * @return Business interface name
   */
  public static String getBizIntfName(String methodName) {
    int positionOfFinalDot = methodName.lastIndexOf(".");
    return methodName.substring(0, positionOfFinalDot);
  }


  /**
   * Compute the name of the OpAuditTrail interface for auditing, based on the
   * business interface name.
   *
   * @param bizIntfClassName Business interface class name.
   *
   * @return OpAuditTrail interface class name, or an empty string if the name
   *         contains no <code>.intf.</code> package. For example, if the class
   *         name is <code>norvora.assessment.datatype.intf.metadata</code>, returns
   *         <code>norvora.audit.opaudittrail.norvora.assessment.datatype.metadata</code>.
   */
  public static String getBizIntfAuditName(String bizIntfClassName) {
    // The last ".intf." is used when the name contains it more than once.
    int positionOfIntfPkg = bizIntfClassName.lastIndexOf(kBizInterfaceWord);
    if (positionOfIntfPkg < 0) {
      return "";
    }
    // The -1 keeps the period that starts the part after ".intf.". For example,
    // norvora.product.intf.Product becomes norvora.audit.opaudittrail.norvora.product.Product.
    return kAuditPrefix + bizIntfClassName.substring(0, positionOfIntfPkg)
      + bizIntfClassName.substring(positionOfIntfPkg + kBizInterfaceWord.length() - 1);
  }

  /**
   * For a class name or method name, return the application to which it
   * belongs. For example,
   * <ul>
   * <li><code>getApplicationName("norvora.product.intf.Product") returns "norvora.product"</code>.</li>
   * <li><code>getApplicationName("norvora.product.intf.product.Product") returns "norvora.product"</code>.</li>
   * <li><code>getApplicationName("norvora.product.intf.product.Product.abc") returns "norvora.product"</code>.</li>
   * <li><code>getApplicationName("norvora.caseev.app.Ev") returns ""</code>.</li>
   * </ul>
   *
   * @param classOrMethodName Class or method name.
   * @return The application name, or an empty string if the name contains no
   *         <code>.intf.</code> package.
   */
  public static String getApplicationName(String classOrMethodName) {

    if (classOrMethodName.indexOf(kBizInterfaceWord) < 0) {
      return "";
    }
    // Find the class name by looking for the last ".intf." in the method
    // name
    int positionOfFinalDot = classOrMethodName.lastIndexOf(kBizInterfaceWord);
    String qualifiedName = classOrMethodName.substring(0, positionOfFinalDot);

    String applicationName = qualifiedName;
    // Drops one trailing segment at a time until <package>.Application loads. For example,
    // norvora.product.intf.x.Y tries norvora.product, then norvora. If no class is found, the loop
    // stops at a single segment and returns it untested.
    while (qualifiedName.indexOf(".") > 0) {
      try {
        Class.forName(qualifiedName + BizNameParser.kApplicationClassName);
        applicationName = qualifiedName;
        break;
      } catch (ClassNotFoundException e) {
        qualifiedName = qualifiedName.substring(0, qualifiedName.lastIndexOf("."));
        applicationName = qualifiedName;
      }
    }

    return applicationName;
  }

  /**
   * Throws ClassNotFoundException when appName has no Application class.
   */
  public static Class<?> getApplicationClass(String appName) throws ClassNotFoundException {
    return Class.forName(appName + kApplicationClassName);
  }
}
