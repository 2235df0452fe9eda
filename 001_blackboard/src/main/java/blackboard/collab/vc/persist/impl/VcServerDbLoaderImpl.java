package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.VcServer;
import blackboard.collab.vc.persist.VcServerDbLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads rows of vc_server; no query here filters by anything other than id or the online flag.
 */
public class VcServerDbLoaderImpl extends NewBaseDbLoader<VcServer> implements VcServerDbLoader
{

  /**
   * Load the server object with the provided Id
   */
  @Override
  public VcServer loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Null leaves the choice of connection to the base loader.
    return loadById(id, null);
  }

  /**
   * Load the server object with the provided Id
   */
  @Override
  public VcServer loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VcServerDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  /**
   * Load the server objects which are online
   */
  @Override
  public List<VcServer> loadOnlineServers() throws KeyNotFoundException, PersistenceException
  {
    return loadOnlineServers(null);
  }

  /**
   * Load the server objects which are online
   */
  @Override
  public List<VcServer> loadOnlineServers(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VcServerDbMap.MAP);
    // Only servers whose online_ind flag is set are returned.
    query.addWhere("IsOnline", Boolean.TRUE);
    // A fixed order by id gives callers a stable server sequence between calls.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  /**
   * Load all configured servers
   */
  @Override
  public List<VcServer> loadAllServers() throws KeyNotFoundException, PersistenceException
  {
    return loadAllServers(null);
  }

  /**
   * Load all configured servers
   */
  @Override
  public List<VcServer> loadAllServers(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VcServerDbMap.MAP);
    // Includes offline servers too, with no ordering applied.
    return super.loadList(query, con);
  }

}
