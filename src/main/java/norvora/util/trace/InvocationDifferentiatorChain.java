package norvora.util.trace;

import java.util.Set;

/**
 * Applies a set of {@link InvocationDifferentiator}s one after the other, each
 * to the name the one before gave.
 */
public class InvocationDifferentiatorChain {

  private final Set<InvocationDifferentiator> differentiators;

  /**
   * Creates a chain of the differentiators.
   *
   * @param differentiators The differentiators.
   */
  public InvocationDifferentiatorChain(
    final Set<InvocationDifferentiator> differentiators) {
    this.differentiators = differentiators;
  }

  /**
   * Gives the name a call is traced under.
   *
   * @param method The name of the method called.
   * @param parameters The arguments of the call.
   * @return The method name extended by every differentiator that applies.
   */
  public String applyDifferentiator(final String method,
    final Object... parameters) {

    String result = method;
    for (final InvocationDifferentiator differentiator : differentiators) {
      result = differentiator.applyDifferentiator(result, parameters);
    }
    return result;
  }
}
