package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.LRU.LRUCacheEntry;

import java.sql.SQLException;

/**
  * This class extends LRUCache and is used to cache prepared statements. It has
  * special care for handling a JDBCPreparedStatement object when being removed
  * from the cache.
  *
  */
public class JDBCPreparedStatementCache extends LRUCache
{
    static
    {
        //SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCPreparedStatementCache.java#20 $
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCPreparedStatementCache.java#20 $");
    }

    public JDBCPreparedStatementCache(int p_cacheSize)
    {
        super(p_cacheSize);
    }

    /**
     * When the key was already cached and a different statement is returned, the new statement's
     * JDBC statement is closed so it does not leak; the caller should use the returned entry's
     * object.
     */
    public synchronized LRUCacheEntry add(Object p_key, Object p_object) throws InternalException
    {
        LRUCacheEntry l_cacheEntry = super.add(p_key, p_object);

        if (l_cacheEntry != null)
        {
            Object l_cacheEntryObject = l_cacheEntry.getObject();

            // If the cache returned the same object, nothing is closed, because it is the live
            // cached statement.
            if (!(l_cacheEntryObject.equals(p_object)))
            {
                try
                {
                    // p_object is not the cached object.  Close the underlying prepared statement.
                    ((JDBCPreparedStatement)p_object).getPreparedStatement().close();
                }
                catch(SQLException l_se)
                {
                    throw new InternalException("JDBCPreparedStatementCache:61", l_se);
                }
            }
        }

        return l_cacheEntry;
    }

    /**
     * Every entry evicted from the cache has its JDBC statement closed, so callers must not hold
     * statements taken from the cache beyond their eviction.
     */
    protected synchronized void discard(LRUCacheEntry p_entry) throws InternalException
    {
        super.discard(p_entry);

        try
        {
            // p_entry was dropped from the cache.  Close the underlying prepared statement.
            ((JDBCPreparedStatement) p_entry.getObject()).getPreparedStatement().close();
        }
        catch(SQLException l_se)
        {
            throw new InternalException("JDBCPreparedStatementCache:85", l_se);
        }
    }
}
