package blackboard.platform.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the entitlements (any of them suffices) the context user needs to call a method.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface CheckEntitlements
{
  // Entitlement uids, any one of which grants access. @Inherited passes a type-level annotation on
  // to subclasses only, never to overriding methods.
  String[] value();
}
