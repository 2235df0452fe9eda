package blackboard.platform.vxi.service;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.List;

/**
 * Gives the virtual installations of this system and the hosts that serve them.
 */
public interface VirtualInstallationManager
{
  /**
   * Returns every virtual installation; an empty list when they cannot be loaded.
   */
  public List<VirtualInstallation> getAllVirtualInstallations();

  /**
   * Returns the virtual host registered under the given host name.
   */
  public VirtualHost getVirtualHost(String hostname) throws KeyNotFoundException, PersistenceException;
}
