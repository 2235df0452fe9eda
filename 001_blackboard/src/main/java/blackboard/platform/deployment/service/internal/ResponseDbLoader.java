package blackboard.platform.deployment.service.internal;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Response;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads the responses to deployments.
 */
public interface ResponseDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "ResponseDbLoader";

  /**
   * con may be null, since ResponseManagerImpl passes null.
   */
  Response loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    /**
     * Looked up by TYPE on each call. Whatever is registered under that key must implement this
     * interface, or the cast throws ClassCastException.
     */
    public static ResponseDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ResponseDbLoader) pm.getLoader( TYPE );
    }
  }
}
