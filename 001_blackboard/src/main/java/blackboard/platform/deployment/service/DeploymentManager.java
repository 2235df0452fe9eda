package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;

/**
 * Gives access to deployments.
 */
public interface DeploymentManager
{
  /**
   * In the factory's instance, this loads through DeploymentDbLoader and passes on its
   * PersistenceException.
   */
  Deployment getDeployment( Id deploymentId ) throws PersistenceException;

  /**
   * @return a new instrument key, unique among all instruments
   */
  String createUniqueInstrumentKey();
}
