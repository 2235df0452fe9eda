/*
 * Declares how ChannelItem records are read: one by its own Id, or a List of all items for a
 * channel Id, each with an overload that takes a JDBC Connection from the caller. The Default
 * factory is built from this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ChannelItem;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link Loader} interface for the {@link ChannelItem} data object
 */
public interface ChannelItemDbLoader extends Loader
{
  public static final String TYPE = "ChannelItemDbLoader";
  public static final DbLoaderFactory<ChannelItemDbLoader> Default = DbLoaderFactory.newInstance(ChannelItemDbLoader.class, TYPE);

  public ChannelItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public ChannelItem loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a List, so one channel Id can yield many items.
   */
  public List<ChannelItem> loadByChannelId(Id channelId) throws KeyNotFoundException, PersistenceException;

  public List<ChannelItem> loadByChannelId(Id channelId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
