package norvora.util.internal;

import java.lang.reflect.Method;

/**
 * The details of a business method needed to invoke it on an instance the
 * caller supplies (see
 * {@link NorvoraSessionBean#invoke(Object, Object[], MethodInfo)}): its name,
 * its method, and whether it is audited and transactional, as configured for
 * the business method of that name.
 */
public class MethodInfo implements BizTransaction {

  private final String name;

  private final Method method;

  private final boolean audited;

  private final boolean transactional;

  /**
   * Looks up the business method of the given name.
   *
   * @param name The fully qualified business method name, e.g.
   * <code>a.b.intf.X.method</code>.
   */
  public MethodInfo(final String name) {
    final BizMethod bizMethod = BizMethod.get(name);
    this.name = name;
    method = bizMethod.getMethod();
    audited = bizMethod.isAudited();
    transactional = bizMethod.transactional();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The method to invoke.
   */
  public Method getMethod() {
    return method;
  }

  /**
   * @return true if calls of the method are audited.
   */
  public boolean isAudited() {
    return audited;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean transactional() {
    return transactional;
  }
}
