package com.bridelin.common.caches;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;

/**
 * Class representing a wrapper for a reloadable cache which provides a handle
 * for determining whether some keys within the cache should be updated
 * (i.e. removed from the cache so the next time it's accessed it grabs
 * the latest entry).
 */
public class CacheUpdateFlag
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/CacheUpdateFlag.java#4 $");
    }


    /**
     * Returns a string representation of this instance of CacheUpdateFlag.
     * <br/>
     * @return string representation of this instance of CacheUpdateFlag.
     */
    @Override
    public String toString()
    {
        // Shows the flag state followed by the pending keys, for example "cache=true - {a, b}".
        String l_string = m_cache + "=" + m_update + " - {";

        String[] l_keys =
            m_keys.toArray(new String[m_keys.size()]);
        for (int i=0; i<l_keys.length; i++)
        {
            if (i != 0)
            {
                l_string += ", ";
            }
            l_string += l_keys[i];
        }
        l_string += "}";

        return l_string;
    }

    /**
     * This class should not be instantiatable except through this package.
     * @param p_flagSet flag set to which this update flag belongs.
     * @param p_cache reloadable cache object represented.
     */
    protected CacheUpdateFlag(CacheUpdateFlagSet p_flagSet, ReloadableCache p_cache)
    {
        m_flagSet = p_flagSet;
        m_cache = p_cache;
        // Keys persist after updateIfNeeded runs, so a later update removes the earlier keys again
        // along with any new ones.
        m_keys = new ArrayList<String>();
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
     * Returns an array of keys that should be cleared from the cache when the
     * flag is inspected.
     */
    protected String[] getKeysToUpdate()
    {
        // Returns a copy, so callers cannot change the pending key list.
        return m_keys.toArray(new String[m_keys.size()]);
    }

    /**
     * Returns true if the cache represented by this flag requires an update.
     * @return true if represented cache requires an update, false otherwise.
     */
    protected boolean isUpdateNeeded()
    {
        return m_update;
    }

    /**
     * Updates the cache this flag represents, but only if the update is needed.
     */
    protected void updateIfNeeded()
    {
        synchronized(m_flagSet)
        {
            if (m_update)
            {
                // The flag is cleared and the count decremented before any key is removed; the key
                // list itself is kept.
                m_update = false;
                m_flagSet.decrUpdateNeededCount();
                // Iterates over a copy of the keys, so the list can change without disturbing this
                // loop.
                for (String l_key : m_keys.toArray(new String[m_keys.size()]))
                {
                    m_cache.removeFromCache(l_key);
                }
            }
        }
    }


    /**
     * Marks the specified cache as needing some of its keys removed by
     * setting the needs-update flag to true.
     */
    protected void setUpdateIsNeeded()
    {
        synchronized(m_flagSet)
        {
            if (m_update == false)
            {
                m_update = true;
                m_flagSet.incrUpdateNeededCount();
            }
        }
    }

    /**
     * Unsets the needs-UPDATE flag without any remote update ocurring.  This
     * should only be called if the cache has been reloaded, so that
     * there is no need to update it since its value is current.
     */
    protected void setUpdateIsNotNeeded()
    {
        synchronized(m_flagSet)
        {
            // Checking the state first keeps the set's count from going below the number of raised
            // flags.
            if (m_update == true)
            {
                m_update = false;
                m_flagSet.decrUpdateNeededCount();
            }
        }
    }


    /**
     * Should be invoked when setUpdateIsNeeded() is called to indicate
     * which keys in the cache this flag represents are to be updated.
     * @param p_key string representing a cache key that should be cleared
     * if the flag is subsequently inspected.
     */
    protected void addKeyToUpdate(String p_key)
    {
        // Linear search keeps the keys unique; order of first insertion is kept.
        if (!m_keys.contains(p_key))
        {
            m_keys.add(p_key);
        }
    }


    ///// private fields ///////////////

    /**
     * If true, the reloadable cache should have its specified keys updated
     * when this flag is inspected.
     */
    private boolean m_update = false;

    /**
     * Flag set to which this flag belongs.
     */
    private CacheUpdateFlagSet m_flagSet;

    /**
     * Cache to which this flag refers.
     */
    private ReloadableCache m_cache;

    /**
     * List of cache keys to be cleared when the flag is inspected
     * and cleared.
     */
    private ArrayList<String> m_keys;

}
