/*
 * Saves a CollabTool by handing it, together with CollabToolDbMap, to the base persister's
 * doPersist. The one-argument persist passes a null connection to the two-argument form.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabTool;
import blackboard.collab.persist.CollabToolDbPersister;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Persists CollabTool instances to the database.
 * 
 * @see CollabTool
 * @see NewBaseDbPersister
 * 
 * @see CollabToolDbMap
 */
public class CollabToolDbPersisterImpl extends NewBaseDbPersister<CollabTool> implements CollabToolDbPersister
{

  // ///////////////////////////////////////////////////////////////// //
  // Persister implementation //
  // //
  // ///////////////////////////////////////////////////////////////// //

  @Override
  public void persist(CollabTool target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(CollabTool target, Connection con) throws ValidationException, PersistenceException
  {
    // The map decides which CollabTool properties are written and which columns they go to.
    super.doPersist(CollabToolDbMap.MAP, target, con);
  }
}
