package blackboard.persist.metadata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an attribute of an entity type that refers to an object of another type, whose
 * attributes can be listed with the entity's own.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ReferenceAttribute
{
  /** The name of the referring attribute. */
  String name();

  /** The class of the referenced objects. */
  Class<?> type();

  /** Whether the referenced object's attributes are listed with the entity's. */
  boolean include() default true;
}
