package norvora.util.connectors.webservice;

import norvora.util.security.EncryptionUtil;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;

/**
 * Sub class of the default axis implementation of an rpc based provider.
 * The provider provides a method through which it is possible to invoke any
 * remote method ( over a webservice channel ) from a remote machine without
 * having to explicitly export the methods.
 */
public class NorvoraEJBMethodProvider extends RPCProvider {

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Locale property name.
   */
  private final static String kLocalePropertyName = "locale";

  /**
   * Property containing the JNDI username to be used when the default JNDI
   * credentials are not suitable. This is typically the case when the
   * service is being invoked by a connector which expects a username/password
   * to be supplied in the DUMMYTHEADERNAME header, but axis will use this
   * string as authentication information when connecting to the
   * application server.
   */
  private final static String kUsernameProperty = "jndiUser";

  /**
   * Property containing the JNDI password to be used when the default JNDI
   * credentials are not suitable. This is typically the case when the
   * service is being invoked by a connector which expects a username/password
   * to be supplied in the DUMMYTHEADERNAME header, but axis will use this
   * string as authentication information when connecting to the
   * application server.
   */
  private final static String kPasswordProperty = "jndiPassword";

  /**
   * The name in JNDI under which the Norvora generic invocation bean is
   * located.
   */
  private final static String kEjbMethodJndiName = "curamejb/EJBMethodHome";

  /**
   * The package name which will contain an Intf Class as a nested class.
   */
  private final static String kInterfacePackageName = "intf";

  /**
   * Contructor.
   */
  public NorvoraEJBMethodProvider() {
    super();
  }

  /**
   * Overrides the method in RPCProvider. This looks in the MessageContext
   * for a service and uses that to get a value for usernameProp and
   * passwordProp, then uses these as the values of the hardcoded
   * java.naming.* properties
   *
   * @param msgContext the mesage context for the invoked method
   * @param method the reflection method for the invoked method
   * @param obj the bean to invoke the method on
   * @param argValues the arguments to the invoked method
   * @return the result of invoking the method
   * @throws Exception for error
   */
  @Override
  protected Object invokeMethod(MessageContext msgContext, Method method,
    Object obj, Object[] argValues) throws Exception {

    // fetch the service
    SOAPService service = msgContext.getService();

    // Get username/password
    // first, see if this service has a username/password
    String username = getStrOption(kUsernameProperty, service);
    // Service options win over the request: the caller's own username is used only when neither
    // the service nor this provider has jndiUser set.
    if (username == null) {
      // if not, try the message context
      username = msgContext.getUsername();
    }

    // The password is resolved separately from the username, so a configured jndiUser is paired
    // with the caller's password when no jndiPassword is set.
    String password = getStrOption(kPasswordProperty, service);
    if (password != null) {
      // Only the configured option is stored encrypted; a password taken from the message context
      // is used exactly as sent.
      password = EncryptionUtil.decryptPassword(password);
    }

    if (password == null) {
      password = msgContext.getPassword();
    }

    // Set the java.naming.* properties
    Properties props = new Properties();

    // Properties rejects null values, so each credential is set only when one was found. With
    // neither, the context is built from the default JNDI environment alone.
    if (username != null) {
      props.setProperty(Context.SECURITY_PRINCIPAL, username);
    }
    if (password != null) {
      props.setProperty(Context.SECURITY_CREDENTIALS, password);
    }

    // A new context for each call keeps one request's credentials from reaching another.
    Context initialContext = new InitialContext(props);

    // Closing in finally releases the context even when the lookup or the invocation throws.
    try {
      norvora.util.invoke.Method singleBeanMethod =
        (norvora.util.invoke.Method) initialContext
          .lookup(kEjbMethodJndiName);

      // The target is named after its intf interface, not the reflected implementation method; see
      // the example below.
      String methodName = getNorvoraMethodNameFromBeanMethod(method);

      // May be null when the request carries no locale; it is passed on as is.
      String locale = (String) msgContext.getProperty(kLocalePropertyName);

      return singleBeanMethod.invoke(locale, methodName, argValues);
    } finally {
      // Close the initial context.
      initialContext.close();
    }
  }

  /**
   * Method to instantiate the handler class.
   *
   * @return The handler class.
   */
  public NorvoraCallbackHandler getNorvoraCallbackHandler() {

    return new NorvoraCallbackHandler();
  }

  /**
   * Retrieve a named string option. First looks for an option on the service,
   * then if that's null looks for it on us
   *
   * @param optionName the option name
   * @param service the service to look in
   * @return the option, or null
   */
  protected String getStrOption(String optionName, Handler service) {

    String value = null;

    // Check for it on the service first
    if (service != null) {
      // Options are cast to String, so a non-string option value fails with ClassCastException.
      value = (String) service.getOption(optionName);
    }

    // If there's no service, or it didn't have the option, try
    // our options
    if (value == null) {
      // Service-level options override this provider's own; these only fill in values the service
      // lacks.
      value = (String) this.getOption(optionName);
    }

    return value;
  }

  /**
   * Get an CDEJ generic invocation bean method name from the method passed
   * in. This function will fully qualify the bean name by replacing the
   * declaring class's own package with the 'intf' package and appending the
   * simple name of the declaring class and the method name.
   *
   * <p>
   *
   * So given a declaring class of 'norvora.core.sl.at.impl.AllocationFactory'
   * and a method of 'read' this will produce:
   *
   * <p>
   *
   * 'norvora.core.sl.at.intf.AllocationFactory.read'
   *
   * <p>
   *
   * @param method the reflection method for the invoked method
   * @return The method name
   */
  private String getNorvoraMethodNameFromBeanMethod(Method method) {

    // Uses the declaring class, so an inherited method maps to the class that declares it, not the
    // bean's runtime class.
    return getNorvoraMethodNameFromBeanMethod(
      method.getDeclaringClass().getName(), method.getName());
  }

  /**
   * Get an CDEJ generic invocation bean method name from the method passed
   * in. This function will fully qualify the bean name by replacing the
   * declaring class's own package with the 'intf' package and appending the
   * simple name of the declaring class and the method name.
   *
   * <p>
   *
   * So given a declaring class of 'norvora.core.sl.at.impl.AllocationFactory'
   * and a method of 'read' this will produce:
   * 'norvora.core.sl.at.intf.AllocationFactory.read'
   *
   * <p>
   *
   * @param declaringClassName the fully qualified name of the declaring class
   * @param methodName the name of the method
   * @return The method name
   */
  private static String getNorvoraMethodNameFromBeanMethod(
    String declaringClassName, String methodName) {

    // Find the sub class name
    int endOfBeanClassPkgName = declaringClassName.lastIndexOf('.');

    // Find the parent class name
    int endOfParentPackageName = declaringClassName.lastIndexOf('.',
      endOfBeanClassPkgName - 1);

    // Generate the final remote method name to invoke.
    String result = declaringClassName.substring(0, endOfParentPackageName)
      + "." + kInterfacePackageName
      + declaringClassName.substring(endOfBeanClassPkgName) + "." + methodName;

    // Example: for norvora.core.sl.at.impl.AllocationFactory and read, the last dot precedes
    // AllocationFactory and the one before it precedes impl, giving norvora.core.sl.at + .intf +
    // .AllocationFactory + .read. The last package segment is replaced whatever it is called. With
    // fewer than two dots, substring(0, -1) throws StringIndexOutOfBoundsException.
    return result;
  }

}
