package com.bridelin.common.caches;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
 * Class representing a wrapper for a reloadable cache which provides a handle
 * for determining whether the cache should be reloaded.
 */
public class CacheReloadFlag
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/CacheReloadFlag.java#15 $");
    }


    /**
     * Returns a string representation of this instance of CacheReloadFlag.
     * <br/>
     * @return string representation of this instance of CacheReloadFlag.
     */
    @Override
    public String toString()
    {
        String l_string = m_cache + "=" + m_reload;

        return l_string;
    }

    /**
     * This class should not be instantiatable except through this package.
     * @param p_flagSet flag set to which this reload flag belongs.
     * @param p_cache reloadable cache object represented.
     */
    protected CacheReloadFlag(CacheReloadFlagSet p_flagSet, ReloadableCache p_cache)
    {
        m_flagSet = p_flagSet;
        m_cache = p_cache;
    }


    /**
     * Returns the cache this flag represents.
     * @return cache this flag represents.
     */
    protected ReloadableCache getReloadableCache()
    {
        return m_cache;
    }

    /**
     * Returns true if the cache represented by this flag requires reload.
     * @return true if represented cache requires reload, false otherwise.
     */
    protected boolean isReloadNeeded()
    {
        return m_reload;
    }


    /**
     * Reloads the cache this flag represents, but only if the reload is needed.
     * @throws InternalException generic error condition.
     */
    protected void reloadIfNeeded()
        throws InternalException
    {
        // Locks on the owning set so the flag and the set's count change together with the other
        // flags' updates.
        synchronized(m_flagSet)
        {
            if (m_reload)
            {
                // The flag is cleared before reload runs, so if reload throws, the flag stays
                // clear and the cache is not retried.
                m_reload = false;
                m_flagSet.decrReloadNeededCount();
                m_cache.reload();
            }
        }
    }


    /**
     * Marks the specified cache to be reloaded by setting the needs-reload flag
     * to true.
     */
    protected void setReloadIsNeeded()
    {
        synchronized(m_flagSet)
        {
            // Only a change from false to true counts, so marking the same cache repeatedly adds
            // one to the count, not many.
            if (m_reload == false)
            {
                m_reload = true;
                m_flagSet.incrReloadNeededCount();
            }
        }
    }


    ///// private fields ///////////////

    /**
     * If true, the reloadable cache should be reloaded when this flag
     * is inspected.
     */
    private boolean m_reload = false;

    /**
     * Flag set to which this flag belongs.
     */
    private CacheReloadFlagSet m_flagSet;

    /**
     * Cache to which this flag refers.
     */
    private ReloadableCache m_cache;

}
