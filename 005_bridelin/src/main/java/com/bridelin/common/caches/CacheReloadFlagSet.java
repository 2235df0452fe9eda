package com.bridelin.common.caches;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Class representing a set of cache reload flags, that is, a set that maps
 * unique cache-registry IDs to the flag object representing if a cache under
 * that ID should be reloaded.
 */
public class CacheReloadFlagSet
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/CacheReloadFlagSet.java#16 $");
    }

    /**
     * Returns an instance of CacheReloadFlagSet.
     */
    public CacheReloadFlagSet()
    {
        // Flags exist only for caches registered at construction; a cache registered later has no
        // flag, and getCacheReloadFlag returns null for it.
        ReloadableCache[] l_reloadableCaches = ReloadableCache.getReloadableCaches();
        List<CacheReloadFlag> l_cacheReloadFlags = new ArrayList<CacheReloadFlag>();
        for (int i=0; i<l_reloadableCaches.length; i++)
        {
            ReloadableCache l_reloadableCache = l_reloadableCaches[i];
            String l_key = l_reloadableCache.getReloadPropertyName();
            CacheReloadFlag l_cacheReloadFlag = new CacheReloadFlag(this, l_reloadableCache);
            // Keyed by reload property name, so two caches sharing a name leave only the later one
            // in the map while both stay in the array.
            m_cacheReloadFlagsMap.put(l_key, l_cacheReloadFlag);
            l_cacheReloadFlags.add(l_cacheReloadFlag);
        }
        m_cacheReloadFlags = l_cacheReloadFlags.toArray(new CacheReloadFlag[0]);
        m_reloadCount = 0;
    }

    /**
     * Checks to see if at least one cache in this flag set is in need
     * of reload.
     * <br/>
     * @return true if at least one cache needs to be reloaded.
     */
    public boolean isReloadNeeded()
    {
        // Kept correct only because flags change the count on false-to-true and true-to-false
        // transitions, under this set's lock.
        return (m_reloadCount > 0);
    }

    /**
     * Returns a string representation of this instance of CacheReloadFlagSet.
     * <br/>
     * @return string representation of this instance of CacheReloadFlagSet.
     */
    @Override
    public String toString()
    {
        String l_string = "[";
        for (int i=0; i<m_cacheReloadFlags.length; i++)
        {
            if (i != 0)
            {
                l_string += ", ";
            }
            l_string += m_cacheReloadFlags[i];
        }
        l_string += "]";
        return l_string;
    }

    /**
     * Returns the reload flag for the specified cache.
     * @param p_reloadableCache cache object specifying which flag to find.
     * @return reload flag for that cache.
     */
    protected CacheReloadFlag getCacheReloadFlag(ReloadableCache p_reloadableCache)
    {
        String l_key = p_reloadableCache.getReloadPropertyName();
        return m_cacheReloadFlagsMap.get(l_key);
    }

    /**
     * Returns an array of all of the reload flags in this set.
     * @return array of reload flags.
     */
    protected CacheReloadFlag[] getCacheReloadFlags()
    {
        return m_cacheReloadFlags;
    }



    /**
     * Decrements the internal counter that tracks how many caches
     * need to be reloaded.
     */
    protected void decrReloadNeededCount()
    {
        // Called only from CacheReloadFlag while it holds this set's lock.
        m_reloadCount--;
    }

    /**
     * Increments the internal counter that tracks how many caches
     * need to be reloaded.
     */
    protected void incrReloadNeededCount()
    {
        m_reloadCount++;
    }

    /**
     * Given a reloadable cache object, retrieve the flag from this set and
     * if reload is needed then reload that cache.
     * @param p_reloadableCache cache to possibly reload.
     * @throws InternalException generic error condition.
     */
    protected void reloadIfNeeded(ReloadableCache p_reloadableCache)
        throws InternalException
    {
        CacheReloadFlag l_cacheReloadFlag = getCacheReloadFlag(p_reloadableCache);
        // A cache without a flag in this set gives a null flag and a NullPointerException here.
        l_cacheReloadFlag.reloadIfNeeded();
    }


    //////// private fields

    /**
     * Map instance variable to hold the set of all caches reload flags.
     * These objects inspect whether or not each cache should be reloaded.
     */
    private Map<String, CacheReloadFlag> m_cacheReloadFlagsMap = new Hashtable<String, CacheReloadFlag>();
    /**
     * Holds the flags in registry order; the array is handed out directly, not copied.
     */
    private CacheReloadFlag[] m_cacheReloadFlags = null;

    /**
     * Number that keeps track of how many are to be reloaded.
     */
    private int m_reloadCount;

}
