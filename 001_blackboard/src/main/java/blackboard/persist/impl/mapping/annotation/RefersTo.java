package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class an Id field refers to; its ids carry that class's data type.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RefersTo
{
  /**
   * An Id field takes this class's data type, even if the field is also the primary key.
   */
  Class<?> value();
}
