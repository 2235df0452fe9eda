package blackboard.persist.impl.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the database values of a Java enum's constants, in declaration order: the constant with
 * ordinal i is stored as values()[i].
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumValueMapping
{
  /**
   * One entry per constant; too few make EnumValueMappingHelper throw
   * ArrayIndexOutOfBoundsException.
   */
  String[] values();
}
