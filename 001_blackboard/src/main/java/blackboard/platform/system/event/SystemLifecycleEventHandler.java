package blackboard.platform.system.event;

import blackboard.platform.events.EventHandler;

/**
 * Implementations of this interface can register with the platform extension service.
 * The specified methods on the class will be executed at the defined point in the system bootstrap lifecycle.
 */
public interface SystemLifecycleEventHandler extends EventHandler
{
  /**
   * Extension point identifier.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.systemLifecycleEventHandler";

  /**
   * Hook called when all system services have been intialized and the system is ready for external requests.
   */
  public void readyForRequests();
}
