package blackboard.platform.ws.anns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web service operation that needs a valid session; the listed entitlements are checked
 * when checkEntitlement is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthenticatedMethod
{
  /**
   * Off by default, so listing entitlements without setting this checks nothing.
   */
  boolean checkEntitlement() default false;

  String[] entitlements() default {};
}
