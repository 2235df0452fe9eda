/*
 * Declares the write contract for Channel records: persist saves one and deleteById removes one by
 * Id, each also accepting a JDBC Connection from the caller. The Default factory is built from
 * this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Channel;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link Channel} data object
 */
public interface  ChannelDbPersister extends Persister
{
  public static final String TYPE = "ChannelDbPersister";
  public static final DbPersisterFactory<ChannelDbPersister> Default = DbPersisterFactory.newInstance(ChannelDbPersister.class, TYPE);

  public void persist(Channel channel) throws ValidationException, PersistenceException;

  public void persist(Channel channel, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Deletion is keyed by Id only; no delete is declared for the external reference that
   * ChannelDbLoader can look up.
   */
  public void deleteById(Id channelId) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id channelId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
