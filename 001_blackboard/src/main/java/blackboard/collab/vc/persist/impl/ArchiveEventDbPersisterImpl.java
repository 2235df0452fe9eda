package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.collab.vc.persist.ArchiveEventDbPersister;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Persists data in the archive_event table
 *
 */
public class ArchiveEventDbPersisterImpl extends NewBaseDbPersister<ArchiveEvent> implements ArchiveEventDbPersister
{
  /**
   * Persists the archive event to the archive_event table
   * 
   * @param target
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Override
  public void persist(ArchiveEvent target) throws ValidationException, PersistenceException
  {
    // Null lets the base persister pick the connection.
    persist(target, null);
  }

  /**
   * persist the archive event
   * 
   * @param target
   * @param con
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Override
  public void persist(ArchiveEvent target, Connection con) throws ValidationException, PersistenceException
  {
    // The base persister decides between insert and update; pk1 is never written because its
    // mapping is output only.
    super.doPersist(ArchiveEventDbMap.MAP, target, con);
  }
}
