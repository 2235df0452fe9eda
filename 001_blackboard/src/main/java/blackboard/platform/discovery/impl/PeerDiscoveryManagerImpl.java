package blackboard.platform.discovery.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

/**
 * The peer discovery manager implementation uses a database table to communicate between various Blackboard servers.
 *
 */
public class PeerDiscoveryManagerImpl implements PeerDiscoveryManager
{
  /**
   * One task is shared by all instances. Registering a service or looking up peers calls start()
   * on it.
   */
  private static PeerDiscoveryTask TASK = new PeerDiscoveryTask();
  private final List<PeerEventListener> _eventListeners;
  /**
   * Snapshot of the active services from the last refresh. It is compared against the next load to
   * find which services were added or removed.
   */
  private final List<PeerService> _knownServices;
  /**
   * Tracks only the services this node registered. It is not synchronized.
   */
  private final Set<String> _myServices;

  private String _nodeId;

  public PeerDiscoveryManagerImpl()
  {
    _eventListeners = new CopyOnWriteArrayList<PeerEventListener>();
    _knownServices = new ArrayList<PeerService>();
    _myServices = new HashSet<String>();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.discovery.PeerDiscoveryManager#registerService (java.lang.String, java.lang.String)
   */
  @Override
  public PeerService registerService(final String serviceId, final String payload)
  {
    if (StringUtil.isEmpty(serviceId))
    {
      throw new IllegalArgumentException("Missing service");
    }
    if (StringUtil.isEmpty(payload))
    {
      throw new IllegalArgumentException("Missing payload");
    }
    // A service can be registered only once per instance. A stale database row left for this node
    // is overwritten by addOrUpdate.
    if (_myServices.contains(serviceId))
    {
      throw new IllegalStateException("Attempting to register the same service twice: " + serviceId);
    }

    final PeerService peer = new PeerService(getNodeId(), serviceId, payload);

    final PeerServiceDAO peerDao = PeerServiceDAO.get();
    peerDao.addOrUpdate(peer);
    // The id is recorded only after the row is persisted, so if the write fails, registration can
    // be retried.
    _myServices.add(serviceId);

    TASK.start();

    return peer;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.discovery.PeerDiscoveryManager#unregisterService (java.lang.String)
   */
  @Override
  public void unregisterService(final String serviceId)
  {
    _myServices.remove(serviceId);

    final PeerService ps = PeerServiceDAO.get().loadByNodeIdAndService(getNodeId(), serviceId);
    if (null != ps)
    {
      PeerServiceDAO.get().delete(ps);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.discovery.PeerDiscoveryManager#findPeers(java.lang .String, boolean)
   */
  @Override
  public List<PeerService> findPeers(final String serviceId, final boolean includeSelf)
  {
    final List<PeerService> peers = new ArrayList<PeerService>();

    final String nodeId = getNodeId();
    final PeerServiceDAO peerDao = PeerServiceDAO.get();
    for (final PeerService peer : peerDao.loadActiveByService(serviceId))
    {
      // Because the node id is host plus PID, two JVMs on one host count as different peers.
      if (!includeSelf && nodeId.equals(peer.getNodeId()))
      {
        continue;
      }
      peers.add(peer);
    }

    TASK.start();

    // Callers get a read-only copy that does not change if the database does.
    return Collections.unmodifiableList(peers);
  }

  /**
   * Gets the node ID for this server, building it on first use.
   *
   * @return Node ID
   */
  protected String getNodeId()
  {
    // Built lazily and then cached. This check is not synchronized.
    if (null == _nodeId)
    {
      _nodeId = buildNodeId();
    }
    return _nodeId;
  }

  /**
   * Builds the default node ID from the host name and PID, truncating the host name so the result fits in 255
   * characters.
   *
   * @return Default node ID
   */
  protected String buildNodeId()
  {
    String hostname = getHostname();
    final String pid = Integer.toString(getPid());

    // Leaves room for the ":" separator and the PID. For PID 12345 the host name is limited to 249
    // characters, so the id fits in 255.
    final int maxHostnameLen = 255 - pid.length() - 1;
    if (hostname.length() > maxHostnameLen)
    {
      hostname = hostname.substring(0, maxHostnameLen);
    }

    return hostname + ":" + pid;
  }

  /**
   * Get the fully qualified hostname, typically used to identify the name of the system.
   *
   * @return The fully qualified hostname
   */
  protected String getHostname()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");
  }

  /**
   * Figure out the PID of the JVM. This is not a standard part of the management APIs, so must be parsed from the
   * runtime name.
   *
   * @return PID, or a random number if it can't be parsed
   */
  protected int getPid()
  {
    String jvmInfo = ManagementFactory.getRuntimeMXBean().getName();
    // Relies on the runtime name having the form "pid@host", as in "12345@server".
    Pattern pattern = Pattern.compile("^(\\d+)@.*");
    Matcher matcher = pattern.matcher(jvmInfo);
    if(matcher.matches())
    {
      return Integer.valueOf(matcher.group(1));
    }
    LogServiceFactory.getInstance().logWarning("Can't parse PID from " + jvmInfo);
    // The fallback keeps ids distinct, but the value will differ each time the node id is rebuilt.
    return RandomUtils.nextInt();
  }

  @Override
  public void registerEventListener(PeerEventListener listener)
  {
    if (null == listener)
    {
      throw new IllegalArgumentException("null listener");
    }
    _eventListeners.add(listener);
  }

  @Override
  public boolean unregisterEventListener(PeerEventListener listener)
  {
    return _eventListeners.remove(listener);
  }

  @Override
  public List<PeerEventListener> getEventListeners()
  {
    return Collections.unmodifiableList(_eventListeners);
  }

  @Override
  public void sendHeartbeat()
  {
    final PeerServiceDAO peerDao = PeerServiceDAO.get();

    String nodeId = getNodeId();

    // Inactivity must be checked before last_seen is updated, because the update would clear it.
    boolean hadInactive = peerDao.hasInactive(nodeId);
    peerDao.updateLastSeen(nodeId);

    // If any peers were marked inactive, we've resumed from a suspended state and need to notify our event listeners.
    if (hadInactive)
    {
      LogServiceFactory.getInstance().logDebug("Peer services were marked inactive by another node");
      for (PeerEventListener listener : _eventListeners)
      {
        listener.nodeResumed();
      }
    }
  }

  @Override
  public void purgeStalePeerServices()
  {
    final PeerServiceDAO peerDao = PeerServiceDAO.get();
    peerDao.deleteStale();
  }

  @Override
  public void refreshPeerServices()
  {
    // _knownServices is not synchronized; this method is not expected to run in parallel
    final PeerServiceDAO peerDao = PeerServiceDAO.get();
    final List<PeerService> currentServices = peerDao.loadActive();

    // Relies on PeerService equality to compare database rows with the cached entries.
    final List<PeerService> added = new ArrayList<PeerService>(currentServices);
    added.removeAll(_knownServices);

    final List<PeerService> removed = new ArrayList<PeerService>(_knownServices);
    removed.removeAll(currentServices);

    _knownServices.addAll(added);
    _knownServices.removeAll(removed);

    if (LogServiceFactory.getInstance().isDebugEnabled())
    {
      debugLogEvents(added, "added");
      debugLogEvents(removed, "removed");
    }

    for (PeerEventListener listener : _eventListeners)
    {
      for (PeerService service : filterEvents(listener, added))
      {
        // Each listener call is isolated, so one failing listener does not stop the other events
        // or listeners.
        try
        {
          listener.peerAdded(service);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }

      for (PeerService service : filterEvents(listener, removed))
      {
        try
        {
          listener.peerRemoved(service);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }
    }
  }

  private void debugLogEvents(List<PeerService> events, String eventType)
  {
    for (PeerService service : events)
    {
      LogServiceFactory.getInstance().logDebug("Peer service " + eventType + ": " + service);
    }
  }

  private List<PeerService> filterEvents(PeerEventListener listener, List<PeerService> events)
  {
    List<PeerService> filtered = new ArrayList<PeerService>();
    for (PeerService service : events)
    {
      // Listeners that do not listen to self are skipped for this node's own services.
      if (!listener.listenToSelf() && service.getNodeId().equals(getNodeId()))
      {
        continue;
      }
      if (!listener.listensToService(service.getServiceId()))
      {
        continue;
      }

      filtered.add(service);
    }
    return filtered;
  }

  /**
   * Sets the timer task used to initiate discovery. This method is primarily used for testing.
   *
   * @param task
   *          Task to update TASK to
   * @return Previous timer task
   */
  public static PeerDiscoveryTask setTimerTask(final PeerDiscoveryTask task)
  {
    final PeerDiscoveryTask original = TASK;
    TASK = task;
    return original;
  }
}
