package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ChannelItem;
import blackboard.portal.persist.ChannelItemDbPersister;

import java.sql.Connection;

/**
 * Persists the items of a channel and deletes all items of a channel at once, as a channel update
 * replaces them.
 */
public class ChannelItemDbPersisterImpl extends NewBaseDbPersister<ChannelItem> implements ChannelItemDbPersister
{
  public void persist(ChannelItem channelItem) throws ValidationException, PersistenceException
  {
    // Same as the two-argument form with a null connection.
    persist(channelItem, null);
  }

  public void persist(ChannelItem channelItem, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ChannelItemDbMap.MAP, channelItem, con);
  }

  public void deleteByChannelId(Id channelId) throws KeyNotFoundException, PersistenceException
  {
    deleteByChannelId(channelId, null);
  }

  public void deleteByChannelId(Id channelId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Removes every item row of the channel in one query, not a single item, so the channel's new
    // items can be written afterwards.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ChannelItemDbMap.MAP);
    // The parameter name must be a mapping name in ChannelItemDbMap.
    query.addParameter("ChannelId", channelId);
    super.runQuery(query, con);
  }
}
