/*
 * Caches resource bundles in the cache region BundleCache under a key made of the locale code, a
 * colon and the bundle name, so lookups, puts and flushes only meet when they build the same key.
 * Property bundles that never loaded are kept out of the cache and logged once per key.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.cache.SimpleCache;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCache;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogServiceFactory;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

public class BundleCacheImpl extends SimpleCache implements BundleCache
{

  private static final String CACHE_NAME = "BundleCache";

  /**
   * We only want to show the debug statement once for a failed bundle
   */
  private static final Set<String> MISSING_BUNDLES = new HashSet<String>();

  public BundleCacheImpl()
  {
    super("BundleCache");
  }

  @Override
  public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle)
  {
    return (BbResourceBundle) getCache().get(CACHE_NAME,
        buildBundleKey(locale.getLocale(), bundle));
  }

  @Override
  public void putBundleInCache(BbResourceBundle bundle)
  {
    boolean shouldCache = true;
    ResourceBundle rs = bundle.getResourceBundle();
    if (rs instanceof BbPropertyResourceBundle)
    {
      // A BbPropertyResourceBundle reports loaded only after addBundle has read a stream, so one
      // built with the default constructor and never filled is not cached; a bundle of any other
      // type is always cached.
      shouldCache = ((BbPropertyResourceBundle) rs).isLoaded();
    }
    String bundleKey = buildBundleKey(bundle);
    if (shouldCache)
    {
      getCache().put(CACHE_NAME, bundleKey, bundle);
    }
    else
    {
      // The static set remembers keys already logged, so a bundle that keeps failing produces one
      // debug line rather than one per call.
      if (!MISSING_BUNDLES.contains(bundleKey))
      {
        String message = "Bundle failed to load correctly, not storing in cache: " + bundleKey;
        LogServiceFactory.getInstance().logDebug(message);
        MISSING_BUNDLES.add(bundleKey);
      }
  }
  }

  @Override
  public void flushBundleByLocale(String locale, String bundleName)
  {
    getCache().flush(CACHE_NAME, buildBundleKey(locale, bundleName));
  }

  @Override
  public void flushAllBundles()
  {
    getCache().flushAll(CACHE_NAME);
  }

  private String buildBundleKey(BbResourceBundle bundle)
  {
    return buildBundleKey(bundle.getLocale().getLocale(), bundle.getBundleName());
  }

  private String buildBundleKey(String locale, String bundle)
  {
    // For locale en_US and bundle common the key is en_US:common.
    return locale + ":" + bundle;
  }
}
