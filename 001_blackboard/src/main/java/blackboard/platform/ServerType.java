package blackboard.platform;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * The kind of environment this server runs as, read from the "bbconfig.server.type" setting.
 */
public enum ServerType
{
  Development, Test, Staging, Production;

  /**
   * @return the configured server type; Production when unset or unknown
   */
  public static ServerType getServerType()
  {
    String value = null;
    try
    {
      value = ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.SERVER_TYPE);
    }
    catch (RuntimeBbServiceException e)
    {
      // A configuration service failure gives Production, the same as an unset value, instead of
      // throwing.
      return Production;
    }
    if (value != null)
    {
      for (ServerType type : values())
      {
        // Compared trimmed and ignoring case, so " staging " gives Staging.
        if (type.name().equalsIgnoreCase(value.trim()))
        {
          return type;
        }
      }
    }
    return Production;
  }
}
