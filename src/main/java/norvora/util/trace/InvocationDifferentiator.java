package norvora.util.trace;

/**
 * Divides the calls of one method into units of work for tracing and
 * statistics, e.g. by the value of an argument. Implementations are named by
 * the property <code>norvora.trace.ejb.invocation_differentiators</code> and
 * need a public no-argument constructor.
 */
public interface InvocationDifferentiator {

  /**
   * Gives the name a call is traced under.
   *
   * @param method The name the call is traced under so far.
   * @param parameters The arguments of the call.
   * @return The method name extended with this differentiator, or the
   * method name unchanged when it does not apply.
   */
  String applyDifferentiator(String method, Object... parameters);
}
