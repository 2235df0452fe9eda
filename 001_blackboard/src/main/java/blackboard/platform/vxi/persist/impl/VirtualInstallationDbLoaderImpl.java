package blackboard.platform.vxi.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads virtual installations through VirtualInstallationDbMap.
 */
public class VirtualInstallationDbLoaderImpl extends NewBaseDbLoader<VirtualInstallation>
  implements VirtualInstallationDbLoader
{
  public VirtualInstallation loadById(Id installationId) throws KeyNotFoundException, PersistenceException
  {
    // Passes null as the connection to the two-argument form.
    return loadById(installationId, null);
  }

  public VirtualInstallation loadById(Id installationId, Connection rawConn)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(VirtualInstallationDbMap.MAP);
    // Matches pk1 through the "id" mapping of VirtualInstallationDbMap.
    query.addWhere("id", installationId);
    return loadObject(query, rawConn);
  }

  public List<VirtualInstallation> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  public List<VirtualInstallation> loadAll(Connection rawConn) throws PersistenceException
  {
    // No where clause, so this returns every row of virtual_installation.
    return loadList(new SimpleSelectQuery(VirtualInstallationDbMap.MAP), rawConn);
  }
}
