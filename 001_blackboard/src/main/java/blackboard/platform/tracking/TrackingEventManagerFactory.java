package blackboard.platform.tracking;

import blackboard.platform.tracking.impl.TrackingEventManagerImpl;

/**
 * Returns the TrackingEventManager.
 */
public class TrackingEventManagerFactory
{
  /**
   * One instance, created when the class loads and shared by every caller.
   */
  private static final TrackingEventManager INSTANCE = new TrackingEventManagerImpl();

  public static TrackingEventManager getInstance()
  {
    return INSTANCE;
  }
}
