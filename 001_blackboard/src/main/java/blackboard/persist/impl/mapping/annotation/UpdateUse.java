package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a field takes part in updates (input by default); e.g. a creation date is not updated.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UpdateUse
{
  /**
   * This affects updates only; inserts of annotated fields always use Input.
   */
  Use value();
}
