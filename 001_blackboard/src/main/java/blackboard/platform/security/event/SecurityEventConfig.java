package blackboard.platform.security.event;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.event.log.SecurityEventLogManager;

/**
 * Which security events are written to the security log, and where. An event type is logged
 * unless the setting "bbconfig.security.log.&lt;code&gt;" is "false".
 */
public class SecurityEventConfig
{
  public static final String LOG_SETTING_PREFIX = "bbconfig.security.log.";

  /**
   * A null type is never logged. Only "false", in any case and with surrounding spaces, turns
   * logging off; "no" or "0" still log.
   */
  public static boolean logEvent(SecurityEventType type)
  {
    if (type == null)
    {
      return false;
    }
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(LOG_SETTING_PREFIX + type.getCode(), "true");
    return !"false".equalsIgnoreCase(value.trim());
  }

  /** @return the log file of the event type: the shared security log */
  public static String getLogFileName(SecurityEventType type)
  {
    // Every type goes to the same log; the type is not used.
    return SecurityEventLogManager.getLogName();
  }
}
