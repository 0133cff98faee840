package norvora.util.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark the kind of interface
 * implemented by the class annotated with it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BizInterface {

  /**
   * Defines the kind of interface implemented by
   * the class annotation with it.
   *
   * @return Interface kind.
   */
  BizInterfaceType value();

}
