package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.ArchiveEventType;
import blackboard.collab.vc.persist.ArchiveEventTypeDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads rows of vc_archive_event_type, which name the Java class used for each archive event.
 */
public class ArchiveEventTypeDbLoaderImpl extends NewBaseDbLoader<ArchiveEventType> implements ArchiveEventTypeDbLoader
{
  /**
   * Looks up the archive event type associated with the Id
   */
  @Override
  public ArchiveEventType loadById(Id eventTypeId) throws KeyNotFoundException, PersistenceException
  {
    // A null connection leaves the choice of connection to the base loader.
    return loadById(eventTypeId, null);
  }

  /**
   * Looks up the archive event type associated with the Id
   */
  @Override
  public ArchiveEventType loadById(Id eventTypeId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ArchiveEventTypeDbMap.MAP);
    query.addWhere("id", eventTypeId);
    return super.loadObject(query, con);
  }

  /**
   * Loads a list of all ArchiveEventTypes
   */
  @Override
  public List<ArchiveEventType> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  /**
   * Loads a list of all ArchiveEventTypes
   */
  @Override
  public List<ArchiveEventType> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    // No where clause or ordering, so every type row is returned in whatever order the database
    // gives.
    SimpleSelectQuery query = new SimpleSelectQuery(ArchiveEventTypeDbMap.MAP);
    return super.loadList(query, con);
  }

}
