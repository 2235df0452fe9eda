package blackboard.platform.deployment.service.internal;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Loads deployments.
 */
public interface DeploymentDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "DeploymentDbLoader";

  Deployment loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    /**
     * The loader is looked up by TYPE on every call. Anything else registered under that key makes
     * the cast throw ClassCastException.
     */
    public static DeploymentDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (DeploymentDbLoader) pm.getLoader( TYPE );
    }
  }
}
