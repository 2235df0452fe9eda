package blackboard.platform.vxi.service.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;
import blackboard.platform.vxi.service.VirtualInstallationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads virtual installations and hosts through their loaders.
 */
public class VirtualInstallationManagerImpl implements VirtualInstallationManager
{
  public List<VirtualInstallation> getAllVirtualInstallations()
  {
    try
    {
      return VirtualInstallationDbLoader.Default.getInstance().loadAll();
    }
    catch (PersistenceException e)
    {
      // Failures are logged and become an empty list, so callers cannot tell a failure from having
      // no installations.
      LogServiceFactory.getInstance().logError("Could not load the virtual installations", e);
      return new ArrayList<VirtualInstallation>();
    }
  }

  public VirtualHost getVirtualHost(String hostname) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the list method, load failures are not caught here and reach the caller as declared.
    return VirtualHostDbLoader.Default.getInstance().loadByHostname(hostname);
  }
}
