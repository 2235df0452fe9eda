/*
 * Loads channel items from ChannelItemDbMap.MAP, either one at a time by primary key or as the
 * list belonging to one channel. Both lookups build a SimpleSelectQuery and hand it to the base
 * loader; nothing is cached.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ChannelItem;
import blackboard.portal.persist.ChannelItemDbLoader;

import java.sql.Connection;
import java.util.List;

public class ChannelItemDbLoaderImpl extends NewBaseDbLoader<ChannelItem> implements ChannelItemDbLoader
{

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelItemDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public ChannelItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }
  
  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelItemDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public ChannelItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelItemDbMap.MAP);
    query.addWhere("id",id);
    
    return super.loadObject(query, con);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelItemDbLoader#loadByChannelId(blackboard.persist.Id)
   */
  @Override
  public List<ChannelItem> loadByChannelId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByChannelId(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelItemDbLoader#loadByChannelId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public List<ChannelItem> loadByChannelId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelItemDbMap.MAP);
    // Filters on the ChannelId mapping, so the id passed in is a channel's id, not an item's.
    query.addWhere("ChannelId", id);
    // Ordering by id gives callers a stable item order across calls.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

}
