package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to its column(s). A FormattedText field takes two columns: the text and its type.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column
{
  /** The column name(s); empty means the field name without its leading underscore. */
  String[] value() default {};

  /** The mapping name; empty means the field name without its leading underscore. */
  String def() default "";

  /** Whether the text is stored as a national (unicode) string. */
  boolean multiByte() default false;

  /** Whether the text is stored in a large object column. */
  boolean lob() default false;
}
