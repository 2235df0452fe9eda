package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.ArchiveEvent;
import blackboard.collab.vc.persist.ArchiveEventDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ArchiveEvent rows through ArchiveEventDbMap, so each result is built as the class named by
 * its event type row, not always the base ArchiveEvent.
 */
public class ArchiveEventDbLoaderImpl extends NewBaseDbLoader<ArchiveEvent> implements ArchiveEventDbLoader
{
  /**
   * Looks up the archive event associated with the Id
   */
  @Override
  public ArchiveEvent loadById(Id archiveEventId) throws KeyNotFoundException, PersistenceException
  {
    // A null connection leaves the choice of connection to the base loader.
    return loadById(archiveEventId, null);
  }

  /**
   * Looks up the archive event associated with the Id
   */
  @Override
  public ArchiveEvent loadById(Id archiveEventId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ArchiveEventDbMap.MAP);
    // "id" is the mapped property name, which the map ties to column pk1.
    query.addWhere("id", archiveEventId);
    return super.loadObject(query, con);
  }

  /**
   * Looks up the archive event with the given event id in the given archive
   */
  @Override
  public ArchiveEvent loadByArchiveAndEventId(Id archiveId, int eventId) throws KeyNotFoundException, PersistenceException
  {
    return loadByArchiveAndEventId(archiveId, eventId, null);
  }

  /**
   * Looks up the archive event with the given event id in the given archive
   */
  @Override
  public ArchiveEvent loadByArchiveAndEventId(Id archiveId, int eventId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ArchiveEventDbMap.MAP);
    // Both conditions are needed: the event id alone is only meaningful inside one archive, so the
    // pair picks out a single row.
    query.addWhere("ArchiveId", archiveId);
    query.addWhere("EventId", eventId);
    return super.loadObject(query, con);
  }

  /**
   * load all of the archived events for an archive
   */
  @Override
  public List<ArchiveEvent> loadByArchiveId(Id archiveId) throws KeyNotFoundException, PersistenceException
  {
    return loadByArchiveId(archiveId, null);
  }

  /**
   * load all of the archived events for an archive
   */
  @Override
  public List<ArchiveEvent> loadByArchiveId(Id archiveId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ArchiveEventDbMap.MAP);
    query.addWhere("ArchiveId", archiveId);
    // Ordering by id returns events in the order the rows were created, which callers replaying an
    // archive depend on.
    query.addOrderBy("id", true);
    return super.loadList(query, con);
  }
}
