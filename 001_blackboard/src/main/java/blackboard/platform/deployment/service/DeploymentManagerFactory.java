package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;

import java.util.UUID;

/**
 * Factory for the DeploymentManager.
 */
public class DeploymentManagerFactory
{
  /**
   * Stateless, so one shared instance serves all callers.
   */
  private static final DeploymentManager INSTANCE = new DeploymentManager()
  {
    public Deployment getDeployment( Id deploymentId ) throws PersistenceException
    {
      return DeploymentDbLoader.Default.getInstance().loadById( deploymentId );
    }

    public String createUniqueInstrumentKey()
    {
      // A random UUID in its 36-character text form. Uniqueness rests on its randomness; no stored
      // keys are consulted.
      return UUID.randomUUID().toString();
    }
  };

  public static DeploymentManager getInstance()
  {
    return INSTANCE;
  }
}
