package blackboard.platform.discovery;

import java.util.List;

/**
 * The peer discovery manager facilitates communication between peers running on the same cluster. System subsystem
 * owners can register payloads to be shared with their peer (other Blackboard application servers). Each peer updates
 * its last-seen timestamp, and other peers retrieve a list of active peers. Service-specific logic
 * determines whether an active peer needs to be approached.
 *
 */
public interface PeerDiscoveryManager
{
  /**
   * Registers a service string to share with other nodes. The payload will be distributed across all nodes in the
   * application farm. The service string will be tagged with this node's ID, so other nodes can approach it if
   * necessary.<br/>
   * <br/>
   * Services can only be registered once. A service can be unregistered when it is no longer needed.
   *
   * @param serviceId
   *          Name to identify this service
   * @param payload
   *          Information about this service that peers may need
   * @return The service registered
   * @throws IllegalArgumentException
   *           if service or payload are missing
   * @throws IllegalStateException
   *           if service already registered
   */
  PeerService registerService(String serviceId, String payload);

  /**
   * Unregisters a service on this node.
   * 
   * @param serviceId
   *          Service to unregister
   */
  void unregisterService(String serviceId);

  /**
   * Finds all available peers that can provide this service. This method only returns peers that have been "seen"
   * within the inactive timeout. Note that this method does not determine whether the list of peers returned
   * represents a safe list (e.g. for broadcasts) The client must filter the return list according to service specific
   * logic.
   * 
   * @param serviceId
   *          Service to check for
   * @param includeSelf
   *          If true, will include this server if it registered the service. It may be necessary in some instances to
   *          include this node, for example to prevent messages from being sent from other nodes to this node. In most
   *          cases, this argument is probably set to false to exclude this node. If this node does not include the
   *          service, nothing happens.
   * @return List of peers that have registered the service
   * @throws IllegalArgumentException
   *           if invalid service
   */
  List<PeerService> findPeers(String serviceId, boolean includeSelf);

  /**
   * Registers a listener to receive events related to peer services.
   * 
   * @param listener
   *          Listener to register.
   * @throws IllegalArgumentException
   *           if a null listener
   */
  void registerEventListener(PeerEventListener listener);

  /**
   * Unregisters an event listener.
   * 
   * @param listener
   *          Listener to unregister
   * @return True, if the listener was found and removed
   */
  boolean unregisterEventListener(PeerEventListener listener);

  /**
   * Returns the list of event listeners.
   * 
   * @return Event listeners
   */
  List<PeerEventListener> getEventListeners();

  /**
   * Sends a heartbeat from this system, used to detect when additional systems have joined. Event listeners are
   * notified if this node's services had been marked inactive.
   * 
   */
  void sendHeartbeat();

  /**
   *
   * Refresh the current view of available peer services. All event listeners are notified of any newly placed or
   * removed peer services. This method is meant to be invoked by the PeerDiscoveryTask only.
   *
   */
  void refreshPeerServices();

  /**
   *
   * Purge all stale peer services. This method is meant to be invoked by the PeerDiscoveryTask only.
   *
   */
  void purgeStalePeerServices();

}
