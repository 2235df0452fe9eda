package blackboard.platform.monitor.session;

import blackboard.platform.monitor.session.impl.SessionMonitorServiceImpl;

/**
 * Gives the session monitor service.
 */
public class SessionMonitorServiceFactory
{
  /**
   * One shared service, so every caller sees the same session monitor.
   */
  private static final SessionMonitorService INSTANCE = new SessionMonitorServiceImpl();

  public static SessionMonitorService getInstance()
  {
    return INSTANCE;
  }
}
