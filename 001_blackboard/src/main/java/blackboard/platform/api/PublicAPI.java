package blackboard.platform.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to denote classes that are part of a public API.  The visibility attribute controls whether the
 * class should be part of the documentation published for the public API or not.  The volatility attribute documents
 * how stable we believe the API is.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicAPI
{
  /**
   * Used to specify the subset of public APIs that are exposed to client systems.  The application contract
   * will contain the documentation for all Documented APIs and filter out Private and Undocumented APIs.
   */
  Visibility visibility() default Visibility.Documented;

  /**
   * Used to specify how "stable" the API is currently believed to be.  APIs that are Stable are expected to
   * stay largely the same, APIs which evolve will gain functionality in each release, APIs which are unstable
   * should be considered unreliable.
   */
  Volatility volatility() default Volatility.Stable;

  /**
   * Used to document the reason why an API is not documented, e.g. when the visibility attribute is set to
   * Private or Undocumented.  It can also be used to explain known issues with the current implementation,
   * how the API is expected to change in the future, or the reason why it is not Stable.
   */
  String rationale() default "";
}
