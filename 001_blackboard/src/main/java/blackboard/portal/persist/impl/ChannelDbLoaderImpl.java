/*
 * Loads channels from the database, singly by id or external reference, or all of them ordered by
 * title, each through a SimpleSelectQuery over ChannelDbMap.MAP. The heavy variants first do the
 * plain load and then call fillInTheRest. fillInTheRest asks the default ChannelItemDbLoader for
 * the channel's items on the same connection and sets them on the channel. Nothing is cached here;
 * each call builds a fresh query.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ChannelItem;
import blackboard.portal.persist.ChannelDbLoader;
import blackboard.portal.persist.ChannelItemDbLoader;

import java.sql.Connection;
import java.util.List;

public class ChannelDbLoaderImpl extends NewBaseDbLoader<Channel> implements ChannelDbLoader {

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public Channel loadById(Id id) throws KeyNotFoundException, PersistenceException {
    // Passes null as the connection to the two-argument form.
    return loadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public Channel loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelDbMap.MAP); 
    query.addWhere("id", id);
    return super.loadObject(query, con);   
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#heavyLoadById(blackboard.persist.Id)
   */
  @Override
  public Channel heavyLoadById(Id id) throws KeyNotFoundException, PersistenceException {
    return heavyLoadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#heavyLoadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public Channel heavyLoadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
    // Two queries run in order: the channel row comes first, because its id drives the item lookup
    // in fillInTheRest.
    return fillInTheRest(loadById(id, con), con);   
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadByExtRef(java.lang.String)
   */
  @Override
  public final Channel loadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException {
    return loadByExtRef(extRef, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadByExtRef(java.lang.String, java.sql.Connection)
   */
  @Override
  public final Channel loadByExtRef(String extRef, Connection con) throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelDbMap.MAP); 
    // Filters on the ExtRef mapping instead of the primary key.
    query.addWhere("ExtRef", extRef);
    return super.loadObject(query, con); 
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#heavyLoadByExtRef(java.lang.String)
   */
  @Override
  public final Channel heavyLoadByExtRef(String extRef) throws KeyNotFoundException,
      PersistenceException {
    return heavyLoadByExtRef(extRef, null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#heavyLoadByExtRef(java.lang.String, java.sql.Connection)
   */
  @Override
  public final Channel heavyLoadByExtRef(String extRef, Connection con)
      throws KeyNotFoundException, PersistenceException {
    // Uses the same two-step load as heavyLoadById, keyed by external reference; the item lookup
    // still uses the loaded channel's id.
    return fillInTheRest(loadByExtRef(extRef, con), con);    
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadAll()
   */
  @Override
  public List<Channel> loadAll() throws KeyNotFoundException, PersistenceException {
    return loadAll(null);
  }

  /* (non-Javadoc)
   * @see blackboard.portal.persist.ChannelDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public List<Channel> loadAll(Connection con) throws KeyNotFoundException, PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelDbMap.MAP);
    // Sorted by the Title mapping; fillInTheRest is not called, so items are not loaded here.
    query.addOrderBy("Title");
    return super.loadList(query, con);
  }
  
  /**
   * Mutates and returns the same channel object; passing con on keeps both queries on one
   * connection when the caller supplied one.
   */
  private Channel fillInTheRest(Channel channel, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Reads channel.getId(), so the channel passed in must not be null.
    List<ChannelItem> cil = ChannelItemDbLoader.Default.getInstance().loadByChannelId(channel.getId(), con);
    channel.setChannelItems(cil);
    return channel;
  }

}
