package com.bridelin.common.caches;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Class representing a set of cache update flags, that is, a set that maps
 * unique cache-registry IDs to the flag object representing any keys within
 * a cache under that ID should get cleared.
 */
public class CacheUpdateFlagSet
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/CacheUpdateFlagSet.java#4 $");
    }

    /**
     * Returns an instance of CacheUpdateFlagSet.
     */
    public CacheUpdateFlagSet()
    {
        ReloadableCache[] l_reloadableCaches = ReloadableCache.getReloadableCaches();
        List<CacheUpdateFlag> l_cacheUpdateFlags = new ArrayList<CacheUpdateFlag>();
        for (int i=0; i<l_reloadableCaches.length; i++)
        {
            ReloadableCache l_reloadableCache = l_reloadableCaches[i];

            // only add the update flag for update-able caches
            if (l_reloadableCache.isRemotelyUpdated())
            {
                String l_key = l_reloadableCache.getUpdatePropertyName();
                CacheUpdateFlag l_cacheUpdateFlag = new CacheUpdateFlag(this, l_reloadableCache);
                // Keyed by update property name, the same name used to read and write the
                // properties.
                m_cacheUpdateFlagsMap.put(l_key, l_cacheUpdateFlag);
                l_cacheUpdateFlags.add(l_cacheUpdateFlag);
            }
        }
        m_cacheUpdateFlags = l_cacheUpdateFlags.toArray(new CacheUpdateFlag[0]);
        m_updateCount = 0;
    }

    /**
     * Checks to see if at least one cache in this flag set is in need
     * of updating.
     * <br/>
     * @return true if at least one cache needs to be updated.
     */
    public boolean isUpdateNeeded()
    {
        // Positive only while some flag is raised; the count changes only on flag transitions made
        // under this set's lock.
        return (m_updateCount > 0);
    }

    /**
     * Returns a string representation of this instance of CacheUpdateFlagSet.
     * <br/>
     * @return string representation of this instance of CacheUpdateFlagSet.
     */
    @Override
    public String toString()
    {
        String l_string = "[";
        for (int i=0; i<m_cacheUpdateFlags.length; i++)
        {
            if (i != 0)
            {
                l_string += ", ";
            }
            l_string += m_cacheUpdateFlags[i];
        }
        l_string += "]";
        return l_string;
    }


    /**
     * Returns the update flag for the specified cache.
     * @param p_reloadableCache cache object specifying which flag to find.
     * @return update flag for that cache.
     */
    protected CacheUpdateFlag getCacheUpdateFlag(ReloadableCache p_reloadableCache)
    {
        String l_key = p_reloadableCache.getUpdatePropertyName();
        return m_cacheUpdateFlagsMap.get(l_key);
    }

    /**
     * Returns an array of all of the update flags in this set.
     * @return array of update flags.
     */
    protected CacheUpdateFlag[] getCacheUpdateFlags()
    {
        return m_cacheUpdateFlags;
    }



    /**
     * Decrements the internal counter that tracks how many caches
     * need to be updated.
     */
    protected void decrUpdateNeededCount()
    {
        // Called only from CacheUpdateFlag while it holds this set's lock.
        m_updateCount--;
    }

    /**
     * Increments the internal counter that tracks how many caches
     * need to be updated.
     */
    protected void incrUpdateNeededCount()
    {
        m_updateCount++;
    }

    /**
     * Given a reloadable cache object, retrieve the flag from this set and
     * if update is needed then update that cache.
     * @param p_reloadableCache cache to possibly update.
     */
    protected void updateIfNeeded(ReloadableCache p_reloadableCache)
    {
        CacheUpdateFlag l_cacheUpdateFlag = getCacheUpdateFlag(p_reloadableCache);
        // A cache that is not remotely updated has no flag here, so this throws
        // NullPointerException.
        l_cacheUpdateFlag.updateIfNeeded();
    }

    /**
     * This method is to mark a cache as being reloaded so that a key update
     * is no longer flagged for this given cache.
     * @param p_reloadableCache reloadable cache object.
     */
    protected void markCacheReloaded(ReloadableCache p_reloadableCache)
    {
        //Don't take any actions if the cache isn't remotely updated
        if (p_reloadableCache.isRemotelyUpdated())
        {
            CacheUpdateFlag l_cacheUpdateFlag = getCacheUpdateFlag(p_reloadableCache);
            l_cacheUpdateFlag.setUpdateIsNotNeeded();
        }
    }


    //////// private fields

    /**
     * Map instance variable to hold the set of all caches update flags.
     * These objects inspect whether or not each cache should be updated.
     */
    private Map<String, CacheUpdateFlag> m_cacheUpdateFlagsMap = new Hashtable<String, CacheUpdateFlag>();
    private CacheUpdateFlag[] m_cacheUpdateFlags = null;

    /**
     * Number that keeps track of how many are to be updated.
     */
    private int m_updateCount;

}
