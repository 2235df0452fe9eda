package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;

/**
 * Loads deployments.
 */
public class DeploymentDbLoaderImpl extends NewBaseDbLoader<Deployment> implements DeploymentDbLoader
{
  public Deployment loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( DeploymentDbMap.MAP );
    // Filters on the mapped "id" property, i.e. the pk1 column.
    query.addWhere( "id", id );
    return super.loadObject( query, null );
  }
}
