package com.bridelin.common.caches;

import com.bridelin.common.InternalException;

import java.lang.reflect.Method;
import java.util.Hashtable;

/** 
 * This class holds cache entries, to be applied to a singleton cache
 * through that cache's apply method.
 */
public class ContextCache {

    /**
     * Constant that marks an entry as removed.
     */
    public static final String LOCALLY_REMOVED = "LOCALLY_REMOVED";

    /**
     * The method must be static, because apply invokes it with a null target. It receives this
     * whole ContextCache and decides what to do with its entries.
     */
    public ContextCache(Method p_applyMethod) {
    	m_applyMethod = p_applyMethod;
    }

    /**
     * Adds a cache entry to the ContextCache.
     *
     * @param p_key The cached object key.
     * @param p_cachedObject The cached object.
     */
    public void add(Object p_key, Object p_cachedObject) {
        // Hashtable rejects null keys and null values, so passing either throws
        // NullPointerException.
        m_cache.put(p_key, p_cachedObject);
        m_changed = true;
    }

    /**
    * Marks a cache entry as removed by storing LOCALLY_REMOVED under its key.
    *  @param p_key The cached object key
    */
    public void remove(Object p_key) {
        // A marker is stored instead of deleting the key, so the apply method can tell a local
        // removal from a key that was never touched. get returns LOCALLY_REMOVED for such keys.
        m_cache.put(p_key, LOCALLY_REMOVED);
        m_changed = true;
    }

    /**
     * Get a cache entry from the ContextCache.
     */
    public Object get(Object p_key) {
        return m_cache.get(p_key);
    }

    /**
     * Tells whether the ContextCache has been changed.
     *
     * @return true if the ContextCache has been changed; false otherwise
     */
    public boolean isChanged() {
        // Nothing in this class resets the flag, so it stays true after the first add or remove.
        return m_changed;
    }

    /**
     * Get the cache.
     */
    public Hashtable getCache() {
        return m_cache;
    }

    /**
     * Clear the cache.
     */
    public void clearCache() {
        // This swaps in a new table, so a Hashtable already returned by getCache keeps its
        // entries. The changed flag is left as it is.
        m_cache = new Hashtable();
    }

    /******************************************************************
     * Applies this cache by invoking the static apply method with this
     * ContextCache as its argument.
     */
    public void apply() throws InternalException {
    	try {
    		m_applyMethod.invoke(null, new Object[]{this});
    	} catch (java.lang.reflect.InvocationTargetException l_ite) {
    		throw new InternalException("ContextCache:58 Error applying Context Cache " + l_ite.getTargetException().getMessage(), l_ite);
    	} catch (java.lang.IllegalAccessException l_iae) {
    		throw new InternalException("ContextCache:60 Error applying Context Cache " + l_iae.getMessage(), l_iae);
    	} catch (java.lang.IllegalArgumentException l_iae) {
    		throw new InternalException("ContextCache:62 Error applying Context Cache " + l_iae.getMessage(), l_iae);
    	}
    }
    	    
  /********************************************************************
    * Member variables.
    ********************************************************************/

    /**
     * 'changed' is true if cache has changed and its object cache changes should be
     *  applied.
     */
    private boolean m_changed = false;

    /**
     * The apply method, as defined in the singleton classes that this cache
     * is compatible with.
     */
    private Method m_applyMethod;

    /**
     * The cache.
     */
    private Hashtable<Object, Object> m_cache = new Hashtable<Object, Object>();
	
  /********************************************************************
   * Static stuff
   ********************************************************************/

    static{
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/ContextCache.java#13 $");
    }

}
