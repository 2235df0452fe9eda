package blackboard.platform.intl;

import blackboard.persist.cache.CacheEhService;
import blackboard.platform.intl.impl.BundleCacheImpl;

/**
 * Factory for BundleCache instances.
 *
 */
public class BundleCacheFactory
{

    /**
     * volatile makes the double-checked locking below publish a fully built BundleCacheImpl to
     * other threads.
     */
    private static volatile BundleCache INSTANCE = null;

    /**
     * Returns an instance of BundleCacheImpl. The creation is lazy and
     * synchronized. Until the cache service is initialized, a no-op cache is returned.
     */
    public static BundleCache getInstance()
    {
        if (null == INSTANCE)
        {
            // Until the cache service is initialized, each call returns a new no-op cache and
            // nothing is stored. Gets always miss, so bundles loaded before startup are never
            // cached.
            if(!CacheEhService.Factory.getInstance().isInitialized())
              return new NullBundleCache();

            synchronized (BundleCacheFactory.class)
            {
                if (null == INSTANCE)
                {
                    INSTANCE = new BundleCacheImpl();
                }
            }
        }
        return INSTANCE;
    }

    private static class NullBundleCache implements BundleCache
    {
        public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle)
        {
            return null;
        }

        public void putBundleInCache(BbResourceBundle bundle)
        {
        }

        public void flushBundleByLocale(String locale, String bundleName)
        {
        }

        public void flushAllBundles()
        {
        }
    }
}
