/*
 * Builds a chain of invocation differentiators once, when the class loads, and passes method names
 * and arguments through it. The class names come from a configuration property. init runs from the
 * static initializer and instantiates each named class by reflection; a class that fails to load,
 * construct or cast is logged and skipped. If the property is missing or blank, no chain is built
 * and applyDifferentiator returns the method name unchanged.
 */
package norvora.util.trace.internal;

import norvora.util.reflection.ReflectionUtils;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.trace.InvocationDifferentiator;
import norvora.util.trace.InvocationDifferentiatorChain;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class acts as a wrapper for the functions provided by
 * InvocationDifferentiatorChain.
 */
public final class EJBInvocationDifferentiator {

  /**
   * Private constructor to prevent instantiation of this class.
   */
  private EJBInvocationDifferentiator() {
  }

  private static InvocationDifferentiatorChain stChain = null;

  static {
    init();
  }

  private static void init() {
    String invocationDifferentiators =
      Configuration.getProperty("norvora.trace.ejb.invocation_differentiators");

    if (invocationDifferentiators != null
        && !invocationDifferentiators.trim().equals("")) {

      Set<String> setInvDiffsNames = new HashSet<String>();

      // Commas and spaces both act as delimiters, so "a, b" gives the tokens a and b; the set then
      // drops repeated names.
      StringTokenizer tok = new StringTokenizer(invocationDifferentiators,
        ", ");

      while (tok.hasMoreTokens()) {

        setInvDiffsNames.add(tok.nextToken());
      }

      if (setInvDiffsNames.size() > 0) {
        Set<InvocationDifferentiator> setInvDiffs = new HashSet<InvocationDifferentiator>();

        for (String className : setInvDiffsNames) {
          try {

            setInvDiffs.add((InvocationDifferentiator) ReflectionUtils.getClass(className)
              .newInstance());
          } catch (Exception e) {

            Trace.kTopLevelLogger.error("Failed to initialize invocation "
              + "differentiator " + className, e);
          }
        }

        // The chain is built even if every class failed, in which case it gets an empty set.
        stChain = new InvocationDifferentiatorChain(setInvDiffs);
      }
    }
  }

  public static String applyDifferentiator(String method, Object... parameters) {
    String differentiator = method;

    // If there is no chain, the method name itself is the differentiator.
    if (stChain != null) {
      differentiator = stChain.applyDifferentiator(method, parameters);
    }

    return differentiator;
  }

}
