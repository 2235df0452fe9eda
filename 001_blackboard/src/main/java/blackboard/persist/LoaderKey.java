package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DbPersister and DbLoader implementation classes should be annotated
 * with {@link LoaderKey} to correlate to a database specific
 * implementation. 
 * 
 *
 * @see DbLoaderFactory
 * @see DbPersisterFactory
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface LoaderKey
{
  /**
   * The key identifying the database specific implementation.
   */
  public String value();
}
