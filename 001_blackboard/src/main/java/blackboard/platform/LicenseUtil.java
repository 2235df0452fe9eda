package blackboard.platform;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Version information about the installed product.
 */
public class LicenseUtil
{
  /** Setting holding the content system's build number. */
  public static final String CMS_VERSION_NUMBER = "bbconfig.cms.version.number";

  /**
   * @return the platform build number, the system registry's release_number entry
   * @throws KeyNotFoundException if the registry holds no release number
   */
  public static String getBuildNumber() throws KeyNotFoundException, PersistenceException
  {
    // Read from the registry on every call, with no caching.
    return SystemRegistryEntryDbLoader.Default.getInstance()
        .loadByKey(SystemRegistryUtil.SystemInfoRegistryKey.release_number.name()).getValue();
  }

  /**
   * @return the content system build number, or the platform build number when none is set
   */
  public static String getBbcmsBuildNumber() throws PersistenceException
  {
    String build = ConfigurationServiceFactory.getInstance().getBbProperty(CMS_VERSION_NUMBER);
    // Only an unset value falls back; a blank setting is returned as it is.
    return build != null ? build : getBuildNumber();
  }
}
