/*
 * Loads Tag rows by building a SimpleSelectQuery over TagDbMap.MAP and passing it to the inherited
 * loadObject for single results or loadList for lists. Each overload without a Connection forwards
 * null to its Connection-taking twin, so each lookup's query is built in one place. Lookups by id
 * or tag value add one where clause, and loadAll adds none.
 */
package blackboard.platform.tagging.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of the {@link TagDbLoader} interface
 */
public class TagDbLoaderImpl
extends NewBaseDbLoader<Tag>
implements TagDbLoader
{

  @Override
  public Tag loadById(Id id)
  throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Tag loadById(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(TagDbMap.MAP);
    // The string names the property to filter on, and it is matched against the given Id.
    query.addWhere("id", id);

    return loadObject(query, con);
  }

  @Override
  public Tag loadByTagValue(String tag)
  throws KeyNotFoundException, PersistenceException
  {
    return loadByTagValue(tag, null);
  }

  @Override
  public Tag loadByTagValue(String tag, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(TagDbMap.MAP);
    // Filters on the tag's "value" property, so the caller passes the tag text itself and not an
    // Id.
    query.addWhere("value", tag);

    return loadObject(query, con);
  }

  @Override
  public List<Tag> loadAll()
  throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<Tag> loadAll(Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(TagDbMap.MAP);

    // With no where clause, every row covered by the map comes back as one list.
    return loadList(query, con);
  }
}
