package blackboard.persist.role.impl;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.role.PortalRoleDbPersister;

/**
 * Writes portal (institution) roles to institution_roles through PortalRoleDbMap.
 */
public class PortalRoleDbPersisterImpl extends NewBaseDbPersister<PortalRole> implements PortalRoleDbPersister
{
  @Override
  public void persist(PortalRole role) throws ValidationException, PersistenceException
  {
    // The null connection leaves the choice of connection to the base persister. There is no
    // overload that takes one.
    super.doPersist(PortalRoleDbMap.MAP, role, null);
  }
}
