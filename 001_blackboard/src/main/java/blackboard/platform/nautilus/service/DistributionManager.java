package blackboard.platform.nautilus.service;

/**
 * Distributes stored notifications to their recipients.
 */
public interface DistributionManager
{
  /**
   * Sends the digest email of pending notifications.
   */
  void postDigestEmail();
}
