package blackboard.platform.plugin;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Resolves text from the resource bundle of the plugin named by a vendor id and handle. The plugin
 * is looked up on every call, so nothing is held between calls.
 */
public class PluginLocalizationUtil
{
  private final String _vendorId;
  private final String _handle;

  protected PluginLocalizationUtil(String vendorId, String handle)
  {
    _vendorId = vendorId;
    _handle = handle;
  }

  public BbResourceBundle getBundle()
  {
    // Assumes the plugin is registered. If the lookup returns null, this line throws a
    // NullPointerException.
    Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
    return BundleManagerFactory.getInstance().getPluginBundle(pluginId);
  }

  public BbResourceBundle getBundle(String locale)
  {
    Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
    return BundleManagerFactory.getInstance().getPluginBundle(pluginId, locale);
  }

  /**
   * Retrieves the value for the specified key.
   * 
   * @param key the key to retrieve the value for
   * @return The value for the key.
   */
  public String getString(String key)
  {
    return getBundle().getString(key);
  }

  /**
   * The arguments are passed to the bundle to fill in the value for the key. The call uses the
   * default bundle, not a locale-specific one.
   */
  public String getString(String key, String... args)
  {
    return getBundle().getString(key, args);
  }
}
