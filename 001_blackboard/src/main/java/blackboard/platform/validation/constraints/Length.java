package blackboard.platform.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constraint on a getter or field: a string property's length must lie between min and max (null passes). The message is a key of the bundle.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface Length
{
  // Compared with the length of the value's toString, inclusive at both ends: min 2, max 5 accepts
  // 2 to 5 characters.
  int min() default 0;

  int max() default Integer.MAX_VALUE;

  // Left empty, the violation reads "Invalid value for" plus the property name.
  String message() default "";

  String bundle() default "data_validation";
}
