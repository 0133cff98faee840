package norvora.util.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a facade method.
 * <p>
 * The settings of the facade collaboration are provided as annotation values.
 *
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FacadeMethod {

  /**
   * Specifies whether or not the facade method is transactional. If transactional
   * the whole facade operation will be nested in a transaction.
   */
  boolean tx();

  /**
   * Specifies whether or not audit information (ie the method/class/user
   * details of a transaction) should be recorded.
   * If the given method is transactional, then audit info will only be
   * recorded if the entire transaction is committed.
   */
  boolean audit();

  /**
   * Specifies the expression to calculate the business date or system
   * processing date from. This expression has access to:
   * <ol>
   * <li> all input parameters (as the first parameters)</li>
   * <li> all output parameters (as the following parameters)</li>
   * <li> the returned method result (as the "result" parameter)</li>
   * </ol>
   * as well as any constant or property available at runtime.
   * For example:
   *
   * "$.effectiveFromDate + 1,0,0"
   */
  String bizDate();
}
