package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.persist.CollabArchiveDescriptorDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads the archives recorded in collaboration sessions.
 */
public class CollabArchiveDescriptorDbLoaderImpl extends NewBaseDbLoader<CollabArchiveDescriptor>
    implements CollabArchiveDescriptorDbLoader
{
  public CollabArchiveDescriptor loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CollabArchiveDescriptorDbMap.MAP);
    // "id" is the attribute name from CollabArchiveDescriptorDbMap, which maps it to the pk1
    // column.
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  public List<CollabArchiveDescriptor> loadBySessionId(Id sessionId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CollabArchiveDescriptorDbMap.MAP);
    // Filters and sorts by attribute names from the map, CollabSessionId and CreateDate, not by
    // the column names.
    query.addWhere("CollabSessionId", sessionId);
    query.addOrderBy("CreateDate");
    return super.loadList(query, null);
  }
}
