package blackboard.platform.user.event;

import blackboard.platform.events.EventHandler;

/**
 * Handles user lifecycle events. Implementations are registered at the extension point
 * "blackboard.platform.userLifecycleEventListener".
 */
public interface UserLifecycleEventListener extends EventHandler
{
  /**
   * UserLifecycleEventManager notifies the listeners registered under this name and ignores their
   * return values.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.userLifecycleEventListener";

  /**
   * @return true when the event was handled
   */
  public boolean processEvent(UserLifecycleEvent event) throws Exception;
}
