package blackboard.platform.security.event;

import blackboard.platform.events.SimpleEventManager;

/**
 * Delivers a security event to each handler registered on
 * {@link SecurityEventManager#EXTENSION_POINT}.
 */
public class SecurityEventStrategy implements SimpleEventManager.Strategy<SecurityEventStrategy.Handler>
{
  /** A receiver of security events. */
  public interface Handler
  {
    void handleSecurityEvent(SecurityEvent event) throws Exception;
  }

  /**
   * One event is given to every handler the manager fires this strategy on.
   */
  private final SecurityEvent _event;

  public SecurityEventStrategy(SecurityEvent event)
  {
    _event = event;
  }

  /**
   * An exception thrown by the handler passes on to the caller.
   */
  public void fire(Handler handler) throws Exception
  {
    handler.handleSecurityEvent(_event);
  }
}
