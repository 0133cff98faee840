package norvora.util.ctm.bom.annotation;

import norvora.util.ctm.bom.businessobjectinformation.DeletionMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides business object traits.
 * <p>
 * Applicable to types and retained at runtime. To delete a business object
 * physically, the {@linkplain DeletionMode#PHYSICAL physical} mode of delete
 * needs to be used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface BOTraits {

  /**
   * The mode of deleting a business object.
   * <p>
   * The default value is {@link DeletionMode#LOGICAL}.
   * <p>
   * See also {@linkplain DeletionMode}
   */
  DeletionMode deletionMode() default DeletionMode.LOGICAL;
}
