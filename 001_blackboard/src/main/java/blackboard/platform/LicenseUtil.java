package blackboard.platform;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Version information about the installed product.
 */
public class LicenseUtil
{
  /** Setting holding the content system's build number. */
  public static final String CMS_VERSION_NUMBER = "bbconfig.cms.version.number";

  /**
   * @return the platform build number ("bbconfig.version.number")
   */
  public static String getBuildNumber()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.VERSION_NUMBER);
  }

  /**
   * @return the content system build number, or the platform build number when none is set
   */
  public static String getBbcmsBuildNumber()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty(CMS_VERSION_NUMBER, getBuildNumber());
  }
}
