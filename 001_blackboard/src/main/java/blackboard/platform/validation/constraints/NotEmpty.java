package blackboard.platform.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constraint on a getter or field: the property must not be null or empty (blank string, empty collection or array). The message is a key of the bundle.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface NotEmpty
{
  // Left empty, the violation reads "Invalid value for" plus the property name.
  String message() default "";

  // The bundle the message key is looked up in.
  String bundle() default "data_validation";
}
