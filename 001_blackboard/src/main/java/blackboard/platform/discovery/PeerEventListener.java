package blackboard.platform.discovery;

/**
 * Told when services of peer nodes appear or disappear, and when this node resumes after having
 * been marked inactive.
 */
public interface PeerEventListener
{
  /**
   * @return true to also hear about this node's own services
   */
  boolean listenToSelf();

  /**
   * @return true when the listener wants events of the service
   */
  boolean listensToService( String serviceId );

  /**
   * A requested service of a peer appeared, or one of this node's own services when listenToSelf
   * is true.
   */
  void peerAdded( PeerService service );

  /**
   * A requested service disappeared.
   */
  void peerRemoved( PeerService service );

  /**
   * This node was found marked inactive by another node (e.g. after a long pause) and is active
   * again.
   */
  void nodeResumed();
}
