package blackboard.base;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Describes the installation a data store belongs to; persisters and loaders are initialized with
 * it. Its type is the configured database type (the value of bbconfig.database.type).
 */
public class AppVersion
{
  private final String _type;

  /**
   * An AppVersion for this installation, taking the database type from the configuration.
   */
  public AppVersion()
  {
    // Read once, when the object is built, so a later change to the configured database type does
    // not reach this instance.
    _type = ConfigurationServiceFactory.getInstance().getBbProperty( BbConfig.DATABASE_TYPE );
  }

  /**
   * @return the database type name, e.g. as accepted by DbTypes.valueOfFromTypeName.
   */
  public String getType()
  {
    return _type;
  }
}
