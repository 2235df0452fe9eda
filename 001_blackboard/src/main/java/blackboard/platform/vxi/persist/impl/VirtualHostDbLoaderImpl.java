package blackboard.platform.vxi.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads virtual hosts through VirtualHostDbMap.
 */
public class VirtualHostDbLoaderImpl extends NewBaseDbLoader<VirtualHost> implements VirtualHostDbLoader
{
  /**
   * The id is matched against the "id" mapping of VirtualHostDbMap, which is the host's pk1
   * column.
   */
  public VirtualHost loadById(Id installationId) throws KeyNotFoundException, PersistenceException
  {
    // Passes null as the connection, so both overloads share one query path.
    return loadById(installationId, null);
  }

  public VirtualHost loadById(Id installationId, Connection rawConn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    query.addWhere("id", installationId);
    return loadObject(query, rawConn);
  }

  public VirtualHost loadByHostname(String hostname) throws KeyNotFoundException, PersistenceException
  {
    return loadByHostname(hostname, null);
  }

  public VirtualHost loadByHostname(String name, Connection rawConn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    // Matches the hostname column exactly as given; loadObject expects a single row.
    query.addWhere("hostname", name);
    return loadObject(query, rawConn);
  }

  public List<VirtualHost> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  public List<VirtualHost> loadAll(Connection rawConn) throws PersistenceException
  {
    // No where clause, so this returns every row of virtual_host.
    return loadList(new SimpleSelectQuery(VirtualHostDbMap.MAP), rawConn);
  }

  public List<VirtualHost> loadAllByVirtualInstallationId(Id virtualInstallationId) throws PersistenceException
  {
    return loadAllByVirtualInstallationId(virtualInstallationId, null);
  }

  public List<VirtualHost> loadAllByVirtualInstallationId(Id virtualInstallationId, Connection rawConn)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualHostDbMap.MAP);
    // Returns all hosts whose virtual_installation_pk1 equals the id, since one installation can
    // have several host names.
    query.addWhere("virtualInstallationId", virtualInstallationId);
    return loadList(query, rawConn);
  }
}
