/*
 * Turns "bundleString" resolver requests into localized text. resolve treats the first argument as
 * a key and the remaining arguments as message parameters. It looks the key up in the held bundle
 * first, then in a fallback bundle named by defaultBundle. getBundle finds that fallback among
 * core bundles, then through getPluginBundle. When nothing resolves, the key itself is returned.
 */
package blackboard.platform.common.instrument;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.ResolverComponent;

import java.util.Arrays;
import java.util.MissingResourceException;

/**
 * A resolver component that looks to fetch strings from our resource bundles.
 */
public class BundleStringResolver implements ResolverComponent
{
  /**
   * The one key this component answers to; getKeys hands out a copy so callers cannot change the
   * shared array.
   */
  private static final String[] KEYS = { "bundleString" };

  private final BbResourceBundle _bundle;

  /**
   * The bundle may be null, for example from setInstrument with no instrument; resolve then relies
   * on defaultBundle alone.
   */
  public BundleStringResolver(BbResourceBundle bundle)
  {
    _bundle = bundle;
  }

  @Override
  public String[] getKeys()
  {
    return KEYS.clone();
  }

  @Override
  public String resolve(String defaultBundle, String[] args)
  {
    String result = null;

    // We need at least one argument, everything after is optional but the
    // first
    // is the text to pull from the resource bundle.
    if (args != null && args.length > 0 && (_bundle != null || StringUtil.notEmpty(defaultBundle)))
    {
      try
      {
        String key = args[0];
        // Example: args {"greet", "Ann"} gives key "greet" and parameters {"Ann"}; args {"greet"}
        // gives null parameters.
        String[] parameters = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : null;
        // The held bundle is used only when it actually contains the key; otherwise the lookup
        // falls back to defaultBundle.
        if ((_bundle != null) && (_bundle.getResourceBundle().containsKey(key)))
        {
          result = _bundle.getString(key, parameters);
        }
        else if (StringUtil.notEmpty(defaultBundle))
        {
          BbResourceBundle bundle = getBundle(defaultBundle);
          if (bundle != null)
          {
            result = bundle.getString(key, parameters);
          }
        }
      }
      catch (Exception e)
      {
        // Any lookup failure is only logged, so resolve goes on to return the key itself.
        String msg = String.format("Error loading key '%s' from bundle '%s' with fallback bundle '%s'", args[0],
            _bundle == null ? "null" : _bundle.getBundleName(), defaultBundle);
        LogServiceFactory.getInstance().logError(msg);
      }
    }

    // If all else fails, just return the first parameter if we have one.
    if (result == null && args != null && args.length > 0 && StringUtil.notEmpty(args[0]))
    {
      // result stays null only when args is null, empty or starts with an empty string.
      result = args[0];
    }

    return result;
  }

  private BbResourceBundle getBundle(String defaultBundle)
  {
    BundleManager bundleManager = BundleManagerFactory.getInstance();

    // first try CORE Bundles and then if not found try PLUGIN Bundles
    BbResourceBundle bundle;
    try
    {
      bundle = bundleManager.getBundle(defaultBundle);
    }
    catch (MissingResourceException ex)
    {
      bundle = null;
    }
    // A core bundle with no keys counts as missing, so the plugin lookup is tried.
    if (bundle == null || bundle.getKeys().isEmpty())
    {
      bundle = getPluginBundle(bundleManager, defaultBundle);
    }
    return bundle;
  }

  private BbResourceBundle getPluginBundle(BundleManager bundleManager, String uniqueHandle)
  {
    int hypenOffset = uniqueHandle.indexOf('-');
    // A handle without a hyphen, or one starting with it (e.g. "-x"), is not looked up as a plugin
    // and yields null.
    if (hypenOffset > 0)
    {
      PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(uniqueHandle, true);

      if (plugin != null)
      {
        return bundleManager.getPluginBundle(plugin.getId());
      }
    }
    return null;
  }
}
