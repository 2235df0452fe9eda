/*
 * Declares the write contract for ChannelItem records: persist saves one item, and deletion
 * removes the items under a channel Id. Each method has an overload that takes a JDBC Connection
 * from the caller, and the Default factory is built from this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.ChannelItem;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link ChannelItem} data object
 */
public interface  ChannelItemDbPersister extends Persister
{
  public static final String TYPE = "ChannelItemDbPersister";
  public static final DbPersisterFactory<ChannelItemDbPersister> Default = DbPersisterFactory.newInstance(ChannelItemDbPersister.class, TYPE);

  public void persist(ChannelItem channelItem) throws ValidationException, PersistenceException;

  public void persist(ChannelItem channelItem, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Keyed by channel Id, the same key ChannelItemDbLoader.loadByChannelId uses to list items; no
   * single-item delete is declared.
   */
  public void deleteByChannelId(Id channelId) throws KeyNotFoundException, PersistenceException;

  public void deleteByChannelId(Id channelId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
