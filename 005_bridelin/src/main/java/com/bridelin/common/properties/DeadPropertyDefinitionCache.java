package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.classification.DocumentClassCache;
import com.bridelin.util.IntHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide cache of dead property definitions, kept as three structures: by PropertyID, by int
 * definition ID, and a set of indexed definitions. Every public entry point is static synchronized
 * on the class, so all reads and writes of the three structures are serialized. Changes made under
 * a Context are first written to that context's ContextCache and reach these global structures
 * only through applyContextCache.
 */
public class DeadPropertyDefinitionCache
{
    /**
     * Sentinel stored in the by-name map for definitions known to be absent. It is a String, so
     * lookups must test for it before casting an entry to DeadPropertyDefinition.
     */
    private static String NOT_IN_DATABASE = "NOT_IN_DATABASE";

    /**
     * Clear the contents of the cache
     */
    public static synchronized void reload()
    {
        // Nulling only m_defs would be enough to trigger lazy re-creation of all three structures,
        // because each getter tests m_defs alone. The other two are cleared so no stale reference
        // outlives a reload.
        m_defs = null;
        m_defsInts = null;
        m_indexedProps = null;
        DocumentClassCache.reload();
    }

    /**
     * Merges one context's pending changes into the global cache. The key type chooses the target:
     * Integer goes to the by-ID map, PropertyID to the by-name map, and
     * IndexedDeadPropertyDefinition to the indexed set. Keys of any other type are ignored.
     */
    public static synchronized void applyContextCache(ContextCache p_contextCache)
        throws InternalException
    {
        Hashtable l_changes = p_contextCache.getCache();

        Iterator l_it = l_changes.keySet().iterator();

        while (l_it.hasNext())
        {
            Object l_key = l_it.next();
            Object l_cached = l_changes.get(l_key);

            // A "LOCALLY_REMOVED" value means the context removed the key, so the global entry is
            // dropped instead of overwritten.
            if (l_cached.equals("LOCALLY_REMOVED"))
            {
                if (l_key instanceof Integer)
                {
                    getCacheByID().remove(((Integer) l_key).intValue());
                }

                else if (l_key instanceof PropertyID)
                {
                    getCacheByName().remove(l_key);
                }

                else if (l_key instanceof IndexedDeadPropertyDefinition)
                {
                    getIndexedCache().remove(l_key);
                }
            }
            else
            {
                if (l_key instanceof Integer)
                {
                    getCacheByID().put(((Integer) l_key).intValue(), l_cached);
                }

                else if (l_key instanceof PropertyID)
                {
                    getCacheByName().put((PropertyID) l_key, l_cached);
                }

                else if (l_key instanceof IndexedDeadPropertyDefinition)
                {
                    // For indexed entries the value is the "" placeholder written by
                    // addDefinition; only the key is kept.
                    getIndexedCache().add((IndexedDeadPropertyDefinition) l_key);
                }
            }
        }
    }

    /**
     * Add the given DeadPropertyDefinition to the cache
     *
     * @param p_def The DeadPropertyDefinition to cache
     */
    protected static synchronized void addDefinition(DeadPropertyDefinition p_def, Context p_context)
    {
        ContextCache l_cache = getContextCache(p_context);

        l_cache.add(p_def.getPropertyID(), p_def);

        l_cache.add(p_def.getID(), p_def);

        if (p_def instanceof IndexedDeadPropertyDefinition)
        {
            // The definition itself is the key, and "" is only a non-null placeholder value;
            // getIndexedDef scans these keys.
            l_cache.add(p_def, "");
        }
    }

    /**
     * Remove the given DeadPropertyDefinition from the cache
     *
     * @param p_def The DeadPropertyDefinition to remove
     */
    protected static synchronized void removeDefinition(DeadPropertyDefinition p_def, Context p_context)
    {
        ContextCache l_cache = getContextCache(p_context);

        l_cache.remove(p_def.getPropertyID());

        l_cache.remove(p_def.getID());

        if (p_def instanceof IndexedDeadPropertyDefinition)
        {
            l_cache.remove(p_def);
        }
    }

    /**
     * Make a note of the fact that this definition doesn't exist
     */
    protected static synchronized void markDefinitionNonExistant(PropertyID p_propID)
    {
        getCacheByName().put(p_propID, NOT_IN_DATABASE);
    }

    /**
     * Determine if this property definition is marked as non-existant in the cache
     */
    protected static synchronized boolean isCachedNonExistant(PropertyID p_propID)
    {
        Object l_cached = getCacheByName().get(p_propID);

        if (l_cached != null && l_cached instanceof String)
        {
            return ((String) l_cached).equals(NOT_IN_DATABASE);
        }
        else
        {
            return false;
        }
    }

    /**
     * Find the dead property definition identified by the provided
     * values. Return null on failure.
     */
    protected static synchronized DeadPropertyDefinition find(PropertyID p_propID, Context p_context)
    {
        ContextCache l_contextCache = getContextCache(p_context);

        if (l_contextCache.isChanged())
        {
            Object l_cached = l_contextCache.get(p_propID);

            if (l_cached != null)
            {
                if (l_cached.equals("LOCALLY_REMOVED"))
                {
                    // explicitly removed in this context
                    return null;
                }
                else
                {
                    return (DeadPropertyDefinition) l_cached;
                }
            }
        }

        Object l_globalCached = getCacheByName().get(p_propID);

        if (l_globalCached != null && !l_globalCached.equals(NOT_IN_DATABASE))
        {
            DeadPropertyDefinition l_propDef = (DeadPropertyDefinition) l_globalCached;

            // Copying the hit into a changed context cache under both keys keeps later reads in
            // this context consistent with this one.
            if (l_contextCache.isChanged()) // also record the entry in the context cache
            {
                l_contextCache.add(p_propID, l_propDef);
                l_contextCache.add(l_propDef.getID(), l_propDef);
            }
            return l_propDef;
        }

        // not in cache
        return null;
    }

    /**
     * Find the dead property definition identified by the provided
     * values. Return null on failure.
     */
    protected static synchronized DeadPropertyDefinition find(int p_defID, Context p_context)
    {
        ContextCache l_contextCache = getContextCache(p_context);

        if (l_contextCache.isChanged())
        {
            Object l_cached = l_contextCache.get(p_defID);

            if (l_cached != null)
            {
                if (l_cached.equals("LOCALLY_REMOVED"))
                {
                    // explicitly removed in this context
                    return null;
                }
                else
                {
                    return (DeadPropertyDefinition) l_cached;
                }
            }
        }

        Object l_globalCached = getCacheByID().get(p_defID);

        if (l_globalCached != null && !l_globalCached.equals(NOT_IN_DATABASE))
        {
            DeadPropertyDefinition l_propDef = (DeadPropertyDefinition) l_globalCached;

            // Same mirroring as the PropertyID overload, so both keys resolve in this context.
            if (l_contextCache.isChanged())
            {
                l_contextCache.add(l_propDef.getPropertyID(), l_propDef);
                l_contextCache.add(p_defID, l_propDef);
            }

            return l_propDef;
        }

        return null;
    }

    /**
     * Return the IndexedDeadPropertyDefinition that refers to the property
     * that has datatype p_datatype and is stored in column p_column
     * @param p_datatype The datatype of the property
     * @param p_column The column number of the property
     * @return The IndexedDeadPropertyDefinition that refers to the property
     *         that has datatype p_datatype and is stored in column p_column
     */
    protected static synchronized IndexedDeadPropertyDefinition getIndexedDef(int p_datatype, int p_column, Context p_context)
        throws StorageServerException
    {
        // Search order: indexed definitions added in this context, then the global indexed set,
        // and finally a full load of the indexed definitions into the global set followed by a
        // second scan.
        ContextCache l_contextCache = getContextCache(p_context);

        boolean l_removed = false;

        // first check for anything defined in the current
        // context to be not in our global cache
        if (l_contextCache.isChanged())
        {
            Iterator l_contextCacheIt = getContextCache(p_context).getCache().keySet().iterator();

            while (l_contextCacheIt.hasNext())
            {
                Object l_next = l_contextCacheIt.next();

                if (l_next instanceof IndexedDeadPropertyDefinition)
                {
                    IndexedDeadPropertyDefinition l_indexed = (IndexedDeadPropertyDefinition) l_next;

                    if (l_indexed.getDatatype() == p_datatype &&
                        l_indexed.getColumnNumber() == p_column)
                    {
                        if ("LOCALLY_REMOVED".equals(l_contextCache.getCache().get(l_next)))
                        {
                            // explicitly removed in this context
                            l_removed = true;
                        }
                        else
                        {
                            return l_indexed;
                        }
                    }
                }
            }
        }

        if (l_removed)
        {
            return null;
        }

        Iterator l_i = getIndexedCache().iterator();
        IndexedDeadPropertyDefinition l_next;

        while (l_i.hasNext())
        {
            l_next = (IndexedDeadPropertyDefinition) l_i.next();

            if ((l_next.getDatatype() == p_datatype) &&
                (l_next.getColumnNumber() == p_column))
            {
                if (l_contextCache.isChanged())  // record the hit in the context cache
                {
                    l_contextCache.add(l_next, "");
                }
                return l_next;
            }
        }

        //
        // Load all indexed properties into the cache, then look for the
        // one associated with the supplied datatype and column.
        //

        getIndexedCache().addAll(IndexedDeadPropertyDefinition.getIndexedDefinitions(p_context));

        // Reading the field directly is safe because getIndexedCache has just created it if
        // needed. A hit found here is not recorded in the context cache, unlike the hit in the
        // earlier scan.
        l_i = m_indexedProps.iterator();
        while (l_i.hasNext())
        {
            l_next = (IndexedDeadPropertyDefinition) l_i.next();

            if ((l_next.getDatatype() == p_datatype) &&
                (l_next.getColumnNumber() == p_column))
            {
                return l_next;
            }
        }

        return null;
    }

    /**
     * Get an unused column for a property of the given datatype (p_datatype).
     *
     * @param p_datatype The datatype of the desired column
     * @return The lowest-numbered free column for the given datatype, or -1
     *         if no columns are free
     */
    protected static synchronized int getFreeColumn(int p_datatype, Context p_context)
        throws StorageServerException
    {
        boolean[] l_freeColumns = getFreeColumns(p_datatype, p_context);

        for (int j = 0; j < l_freeColumns.length; j++)
        {
            if (l_freeColumns[j])
            {
                return (j + 1); // column numbers are 1-based, boolean array is 0-based
            }
        }

        return -1;
    }

    /**
     * Count the number of unused columns for a property of the given
     * datatype (p_datatype).
     *
     * @param p_datatype The datatype of the desired column
     * @return The number of free columns for the given datatype
     */
    protected static synchronized int getNumberOfFreeColumns(int p_datatype, Context p_context)
        throws StorageServerException
    {
        boolean[] l_freeColumns = getFreeColumns(p_datatype, p_context);

        int l_numFree = 0;

        for (int j = 0; j < l_freeColumns.length; j++)
        {
            if (l_freeColumns[j])
            {
                l_numFree++;
            }
        }

        return l_numFree;
    }

    private static ContextCache getContextCache(Context p_context)
    {
        return ((ContextImpl) p_context).getContextCache(ContextCacheManager.DEAD_PROPDEF_CACHE);
    }

    /**
     * Get the map of cached dead property definitions
     *
     * @return The map of cached DeadPropertyDefinition objects
     */
    private static synchronized Map<PropertyID, Object> getCacheByName()
    {
        // All three getters share this check, so m_defs being non-null implies the other two are
        // non-null too. Setting m_defs first without the others would break that.
        if (m_defs == null) // ensures that all caches are non-null
        {
            m_defs = new HashMap<PropertyID, Object>();
            m_defsInts = new IntHashMap<Object>();
            m_indexedProps = new HashSet<IndexedDeadPropertyDefinition>();
        }

        return m_defs;
    }

    private static synchronized IntHashMap<Object> getCacheByID()
    {
        if (m_defs == null) // ensures that all caches are non-null
        {
            m_defs = new HashMap<PropertyID, Object>();
            m_defsInts = new IntHashMap<Object>();
            m_indexedProps = new HashSet<IndexedDeadPropertyDefinition>();
        }

        return m_defsInts;
    }

    /**
     * Get the set of cached indexed dead property definitions
     *
     * @return The set of cached IndexedDeadPropertyDefinition objects
     */
    private static synchronized Set<IndexedDeadPropertyDefinition> getIndexedCache()
    {
        if (m_defs == null) // ensures that all caches are non-null
        {
            m_defs = new HashMap<PropertyID, Object>();
            m_defsInts = new IntHashMap<Object>();
            m_indexedProps = new HashSet<IndexedDeadPropertyDefinition>();
        }

        return m_indexedProps;
    }

    /**
     * Get an array of booleans representing the columns that are available for use
     * for a property of the given datatype. The array is zero-based, so add one
     * to the index to get the column number.
     *
     * @param p_datatype The datatype of the desired columns
     * @return The array of booleans representing available columns.
     */
    private static boolean[] getFreeColumns(int p_datatype, Context p_context)
        throws StorageServerException
    {
        Set<IndexedDeadPropertyDefinition> l_allIndexedProps = IndexedDeadPropertyDefinition.getIndexedDefinitions(p_context);

        // Merging into the global set also warms the cache for getIndexedDef.
        getIndexedCache().addAll(l_allIndexedProps);

        Iterator l_it = getIndexedCache().iterator();

        boolean[] l_freeColumns = new boolean[5];

        for (int i = 0; i < 5; i++)
        {
            l_freeColumns[i] = true;
        }

        while (l_it.hasNext())
        {
            IndexedDeadPropertyDefinition l_next = (IndexedDeadPropertyDefinition) l_it.next();

            if (l_next.getDatatype() == p_datatype)
            {
                l_freeColumns[(l_next.getColumnNumber()) - 1] = false; // column numbers are 1-based, boolean array is 0-based
            }
        }

        return l_freeColumns;
    }

    /** Cached dead property definitions by property ID */
    private static Map<PropertyID, Object> m_defs = null;
    private static IntHashMap<Object> m_defsInts = null;
    /** The set of indexed dead property definitions */
    private static Set<IndexedDeadPropertyDefinition> m_indexedProps = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/DeadPropertyDefinitionCache.java#15 $");
    }
}
