package blackboard.platform.sharablelock;

/**
 * Work run by the SharableLockManager while it holds a lock on a resource.
 */
public interface SharableLockWork
{
  /**
   * Runs while the manager holds the lock, so all of its work is covered by that lock.
   */
  public void run();
}
