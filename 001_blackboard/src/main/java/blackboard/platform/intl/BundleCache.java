package blackboard.platform.intl;

/**
 * Caches BbResourceBundles.
 *
 */
public interface BundleCache
{
  /**
   * Retrieve bbResourceBundle from cache if it exists
   * @param locale locale for the bundle.
   * @param bundleName - name of the bundle
   * @return A {@link BbResourceBundle} instance if properly cached, otherwise null.
   */
  public BbResourceBundle getBundleByLocale(BbLocale locale, String bundleName);

  /**
   * Places the bundle in the cache. The bundle's locale and name are automatically
   * computed.
   * @param bundle
   */
  public void putBundleInCache( BbResourceBundle bundle);

  /**
   * Flushes a single bundle
   * @param locale
   * @param bundleName
   */
  public void flushBundleByLocale(String locale, String bundleName);

  /**
   * Fluses all bundles
   */
  public void flushAllBundles();
}
