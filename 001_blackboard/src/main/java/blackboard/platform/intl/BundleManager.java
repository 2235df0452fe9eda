package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

/**
 * Gives access to the localized resource bundles of the platform, plug-ins and proxy tools.
 * Without a locale argument the current user's locale is used.
 */
@PublicAPI
public interface BundleManager extends CorePlatformService, SingletonService
{
  /**
   * Uses the current user's locale; each overload with strLocale uses that locale instead.
   */
  BbResourceBundle getBundle(String strBundleName);

  BbResourceBundle getBundle(String strBundleName, String strLocale);

  /**
   * Plug-in and proxy tool bundles are found by the owner's id, not by a bundle name.
   */
  BbResourceBundle getPluginBundle(Id pluginId);

  BbResourceBundle getPluginBundle(Id pluginId, String strLocale);

  BbResourceBundle getProxyToolBundle(Id proxyToolId);

  BbResourceBundle getProxyToolBundle(Id proxyToolId, String strLocale);
}
