package blackboard.platform.ws.anns;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a value object published to web service clients: the listed fields, of the listed types,
 * were released on the given date and must not change.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface FinalObjectDoNotChange
{
  /**
   * CLASS retention keeps these values in the class file, but reflection cannot read them at run
   * time.
   */
  String[] fields();

  String[] fieldTypes();

  String releaseVersionDate();
}
