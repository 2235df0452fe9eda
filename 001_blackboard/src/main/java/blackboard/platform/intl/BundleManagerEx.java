package blackboard.platform.intl;

import blackboard.persist.Id;

import java.io.File;
import java.util.MissingResourceException;

/**
 * Extends {@link BundleManager} with extra functionality.
 *
 */
public interface BundleManagerEx extends BundleManager
{

  /**
   * Return the File object for the bundle file.
   * @param strBundleName Bundle name.
   * @param locale {@link BbLocale}.
   */
  File getBundleFile(String strBundleName, BbLocale locale);

  /**
   * Get the bundle directory.
   * @param locale {@link BbLocale}.
   * @return bundle directory for the supplied locale
   */
  File getBundleDir(BbLocale locale);

  /**
   * Get the collab bundle directory.
   * @param locale {@link BbLocale}.
   * @return collab bundle directory for the supplied locale
   */
  File getCollabBundleDir(BbLocale locale);

  /**
   * Get the plugin bundle directory.
   * @param locale {@link BbLocale}.
   * @return plugin bundle directory for the supplied locale
   */
  File getPluginBundleDir(BbLocale locale);

  /**
   * Removes a bundle from the bundle cache.
   * @param strBundleName Bundle name.
   * @param strLocale String representation of a {@link BbLocale}.
   * @throws MissingResourceException
   */
  void uncacheBundle(String strBundleName, String strLocale)
          throws MissingResourceException;

  /**
   * Removes a plugin bundle from the bundle cache.
   * @param pluginId Plugin ID.
   * @param strLocale String representation of a {@link BbLocale}.
   * @throws MissingResourceException if the plugin bundle name cannot be determined.
   */
  void uncachePluginBundle(Id pluginId, String strLocale)
          throws MissingResourceException;
}
