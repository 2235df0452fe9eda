/*
 * Saves ModuleGroup rows through ModuleGroupDbMap. The single-argument persist passes a null
 * Connection to the overload, which calls the inherited doPersist with the map.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbPersister;

import java.sql.Connection;

public class ModuleGroupDbPersisterImpl extends NewBaseDbPersister<ModuleGroup> implements ModuleGroupDbPersister
{
  public void persist(ModuleGroup target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleGroup target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleGroupDbMap.MAP, target, con);
  }
}
