package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbPersister;

import java.sql.Connection;

/**
 * Persists the extra settings of a module (PortalExtraInfo rows).
 */
public class PortalExtraInfoDbPersisterImpl extends NewBaseDbPersister<PortalExtraInfo> implements PortalExtraInfoDbPersister
{
  /**
   * Same as persist(target, null): no caller connection is passed on.
   */
  public void persist(PortalExtraInfo target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(PortalExtraInfo target, Connection con) throws ValidationException, PersistenceException
  {
    // Inserts or updates through the same map the loader reads with, so both always agree on
    // columns.
    super.doPersist(PortalExtraInfoDbMap.MAP, target, con);
  }
}
