/*
 * Saves and deletes channel rows through the base persister, mapping fields with ChannelDbMap.MAP.
 * Each one-argument method passes null as the connection to its two-argument form. No cache
 * refresh call follows either operation.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.Channel;
import blackboard.portal.persist.ChannelDbPersister;

import java.sql.Connection;

public class ChannelDbPersisterImpl extends NewBaseDbPersister<Channel> implements ChannelDbPersister {

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbPersister#persist(blackboard.portal.data.Channel)
   */
  @Override
  public void persist(Channel target) throws ValidationException, PersistenceException {
    persist(target, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbPersister#persist(blackboard.portal.data.Channel, java.sql.Connection)
   */
  @Override
  public void persist(Channel target, Connection con) throws ValidationException,
      PersistenceException {
    super.doPersist(ChannelDbMap.MAP, target, con);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
    deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ChannelDbMap.MAP);
    // The delete procedure receives the primary key under the mapped name "id".
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

}
