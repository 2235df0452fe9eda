package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.FreshCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SubscriptionCache is a caching mechanism that holds a list of subscribers (principals)
 * which should be notified about actions (events) on a given entry. This cache is implemented
 * by means of a FreshCache which associates entry file ID
 * with a CacheEntry, which holds two objects:
 * 1. File ID of a parent of a given file
 * 2. A Map representing possible subscriptions for the file, here called SubscriptionItems.
 *    Subscriptions are associated with a type of event, so the Map key is
 *    the event type. The value for key is represented by a 
 *    list of SubscriptionItem which contain various data associated with a subscriber (eg. principal ID,
 *    deliveryType etc). If no SubscriptionItem is found for an event type, the Map has no key for it;
 *    if the file has no subscriptions at all, the Map is null.
 *    This is the simple diagram for an entry:
 *    
 *    <...(key: fileID, value: CacheEntry(1. parentFileID 2. Map - key: event type, 
 *                                                                 value: List SubscriptionItems<principal ID, deliveryType ...>)>
 *    
 *    After initialization, the cache is empty.
 */
public class SubscriptionCache
{
	
    /**
     * Throws instead of creating an instance, so a caller reached while static fields are still
     * initializing fails loudly rather than building a second cache.
     */
    public static SubscriptionCache getInstance() {
        if (m_singleton == null) {
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }

    /**
     *	Drops all cached entries.
     */
    public static void reload()
    {
        // Only swaps in a new FreshCache; entries already handed out to callers are unaffected.
        SubscriptionCache l_DelCache = SubscriptionCache.getInstance();
        l_DelCache.flush();
    }

    /**
     * remove resource from cache by Resource ID
     * it removes resource from possible cached value.
     * The removal is logged as a remote one.
     * @param p_fileId Resource ID
     */
    public static void removeFromCache(String p_fileId)
    {
        // The value parsed here is a file ID despite the variable name; an unparsable ID is logged
        // and the call does nothing.
        Integer l_principalID = null;
        try {
            l_principalID = Integer.parseInt(p_fileId);
        } catch (NumberFormatException e) {
            Log.error("SubscriptionCache:103","Failed parsing of "+p_fileId+" into Integer.", e);
            l_principalID = null;
        }
        if (l_principalID != null) {
            SubscriptionCache l_DelCache = SubscriptionCache.getInstance();
            // Passing false marks the removal as remote so it is not propagated again through
            // CacheMaster.
            l_DelCache.removeInternal(l_principalID, false);
        }
    }

    /**
     * Remove resource from cache by Resource ID and propagate the removal through CacheMaster.
     * @param p_fileID Resource ID
     * @param p_context context
     */
    public void remove(int p_fileID, Context p_context)
    {
        // The local entry is dropped first, then other nodes are told through CacheMaster so they
        // drop theirs.
        removeInternal(p_fileID, true);
        CacheMaster.setUpdateSubscriptionIDEntry(Integer.toString(p_fileID), p_context);
    }

    /**
     * Get the list of SubscriptionItens associated with the p_FullPath (full path of the resource) and p_eventType
     *
     * @param p_virtualServer virtual server
     * @param p_fullPath file full path
     * @param p_eventType type of event eventType
     * @param p_Context Context
     * @return SubscriptionItem[] - an array of subscription items (each of which represents possible subscription for the given event )
     * - empty if no subscription can be found through the whole path
     *
     */
    public SubscriptionItem[] get(VirtualServer p_virtualServer, String p_fullPath, int p_eventType, Context p_Context)
    {
        DirectoryEntry l_Entry = null;
        try {
            // A lookup failure is logged and treated like a missing entry, so ancestors are still
            // searched by path.
            l_Entry = DirectoryEntry.find(p_virtualServer, p_fullPath, false, (ContextImpl)p_Context);
        } catch (StorageServerException l_Sse) {
            Log.error("SubscriptionCache:136", "Unable to find " + p_fullPath, l_Sse);
            l_Entry = null;
        }
        List<SubscriptionItem> l_entrySubscriptionsList = null;
        if (l_Entry != null && l_Entry.hasSubscriptions()) {
            // the entry's own subscriptions are looked up directly, not through the cache
            SubscriptionItem[] l_thisEntrySubscriptions = null;
            try {
                l_thisEntrySubscriptions = SubscriptionManager.find(p_Context, l_Entry, p_eventType);
            } catch (InternalException e) {
                Log.error("SubscriptionCache:148", e.getMessage(), e);
                l_thisEntrySubscriptions = null;
            }
            if (l_thisEntrySubscriptions != null) {
                // Arrays.asList gives a fixed-size view, so it is only ever appended to another
                // list, never added to.
                l_entrySubscriptionsList = Arrays.asList (l_thisEntrySubscriptions);
            }
        }
        // A parent ID of zero or less is treated as unknown, so the walk starts by path lookup
        // instead of the cache.
        Integer l_parentID = (l_Entry != null) && (l_Entry.getParentID() > 0) ? Integer.valueOf(l_Entry.getParentID()) : null;
        SubscriptionsWithHitsCount l_result = getAllSubscriptionsForEvent(p_fullPath, p_virtualServer, l_parentID, p_eventType, p_Context);
        List<SubscriptionItem> l_subscriptionList = l_result.getSubscriptions();
        if (l_entrySubscriptionsList != null) {
            // Ancestor subscriptions come first in the result and the entry's own ones last;
            // duplicates between them are kept.
            l_subscriptionList.addAll(l_entrySubscriptionsList);
        }
        Log.trace("SubscriptionCache:165", "Found " + l_subscriptionList.size() + " subscriptions for " +p_fullPath+ " and eventType "+p_eventType+". Hits in cache: "+l_result.getHitsCount());
        return l_subscriptionList.toArray(new SubscriptionItem[l_subscriptionList.size()]);
    }

    protected FreshCache.Stats getStats() {
        return m_cache.getStats();
    }

    protected int getCacheSize() {
        return m_cache.size();
    }

    /**
     * Private
     * Constructor
     */
    private SubscriptionCache()
    {
        super();
    }

    /**
     * Removes a record from the cache.
     * @param p_fileID file identifier
     * @param p_isLocalRemove whether the removal originates locally or remotely (used for logging)
     */
    private void removeInternal(int p_fileID, boolean p_isLocalRemove)
    {
        String l_localOrRemote = p_isLocalRemove ? "Locally" : "Remotely";
        // A missing key is only traced, so removing an uncached ID is harmless.
        if ( m_cache.containsKey(p_fileID) ) {
            m_cache.remove(p_fileID);
            Log.trace ("SubscriptionCache:215", l_localOrRemote + " removed record for file ID "+p_fileID+" from cache ");
        } else {
            Log.trace ("SubscriptionCache:121", l_localOrRemote + " attempted to remove record for file ID "+p_fileID+" which is not in cache.");
        }
    }

    /**
     * Returns an entry whose map is null when the array is null or empty, so callers must check
     * the map before reading it.
     */
    private CacheEntry instantiateCacheEntryWithSubscriptions(int p_fileID, int p_parentFileID, SubscriptionItem[] p_subcriptionArray) {
        Map<Integer, List<SubscriptionItem>> l_subcriptionsForEvents = null;
        if ((p_subcriptionArray != null) && (p_subcriptionArray.length > 0)) {
            l_subcriptionsForEvents = new HashMap<Integer, List<SubscriptionItem>>();
            for (SubscriptionItem l_item: p_subcriptionArray) {
                // group the subscriptions by event type
                int l_eventType = l_item.getEventType();
                if (l_subcriptionsForEvents.containsKey(l_eventType)) {
                    l_subcriptionsForEvents.get(l_eventType).add(l_item);
                } else {
                    List<SubscriptionItem> l_notificationList = new ArrayList<SubscriptionItem>();
                    l_notificationList.add(l_item);
                    l_subcriptionsForEvents.put(l_eventType, l_notificationList);
                }
            }
        }
        // p_fileID is not stored; the cache key set by the caller identifies the file.
        CacheEntry l_cacheEntry = new CacheEntry(p_parentFileID, l_subcriptionsForEvents);
        return l_cacheEntry;
    }

    private CacheEntry loadSubscriptionsFromDb(Integer p_fileID, VirtualServer p_virtualServer, String p_fullPath, Context p_context)
    {
        // The entry is only cached if it is found and, when an expected ID is given, has that ID.
        DirectoryEntry l_resource = null;
        CacheEntry l_cacheEntry = null;
        try
        {
            l_resource = DirectoryEntry.find(p_virtualServer, p_fullPath, false, (ContextImpl)p_context);
        }
        catch (StorageServerException l_sse)
        {
            Log.error("SubscriptionCache:273","Failure getting entry: " + p_fullPath, l_sse);
            l_resource = null;
        }
        if (l_resource == null)
        {
            Log.trace ("SubscriptionCache:277", "Unable to find " + p_fullPath);
        }
        else if ((p_fileID != null) && (l_resource.getID() != p_fileID)) {
            Log.trace ("SubscriptionCache:280", "Unable to find " + p_fullPath + " with ID: " + p_fileID + " found ID: " + l_resource.getID());
        }
        else {
            SubscriptionItem[] l_subscriptionArray = null;
            boolean l_subscriptionLookupFailed = false;
            try{
                if (l_resource.hasSubscriptions()) {
                    l_subscriptionArray = SubscriptionManager.findSubscriptions(p_context, l_resource);
                }
            }
            catch (BridelinException l_ie)
            {
                Log.error("SubscriptionCache:288","Failed finding subscriptions for " + p_fullPath, l_ie);
                l_subscriptionLookupFailed = true;
            }
            // On a failed lookup nothing is cached, so the next call retries the database rather
            // than caching an empty result.
            if (!l_subscriptionLookupFailed) {
                l_cacheEntry = instantiateCacheEntryWithSubscriptions(l_resource.getID(), l_resource.getParentID(), l_subscriptionArray);
                // Entries with no subscriptions are cached too, so later walks skip the database
                // for them.
                m_cache.put(l_resource.getID(), l_cacheEntry);
                Log.trace("SubscriptionCache:292","Added record for " + p_fullPath + " into cache. File ID: " + l_resource.getID());
            }
        }
        return l_cacheEntry;
    }
    
    private SubscriptionsWithHitsCount getAllSubscriptionsForEvent(String p_entryName, VirtualServer p_virtualServer, Integer p_parentID, int p_eventType, Context p_context) {
        SubscriptionsWithHitsCount l_result = new SubscriptionsWithHitsCount();
        Integer l_nextParentID = p_parentID;
        // we skip the first element in the path, so ie. in case path is /Bridelin/pic.gif, we consider only /Bridelin/ for the first entry,
        // afterwards we keep searching up the hierarchy, if the path is deeper, and not only one element deep. It means we
        // exclude resource itself from its list of subscriptions.
        String l_fullPath = FileSystemUtil.getParentFullName(p_entryName);
        // Stops at the root: a path of length one or less, such as "/", is never looked up.
        while (l_fullPath != null && l_fullPath.length() > 1) {
            CacheEntry l_cacheEntry = null;
            if (l_nextParentID != null) {
                // The cache is keyed by parent ID, so without a known ID the level always goes to
                // the database.
                l_cacheEntry = (CacheEntry) m_cache.get(l_nextParentID);
            }
            if (l_cacheEntry == null) {
                l_cacheEntry = loadSubscriptionsFromDb(l_nextParentID, p_virtualServer, l_fullPath, p_context);
            } else {
                l_result.increaseHitCount();
            }
            // The cache is not guaranteed to contain the whole path, so missing parents are loaded on the way up.
            if (l_cacheEntry != null) {
                if (l_cacheEntry.getSubscriptionItems() != null) {
                    List<SubscriptionItem> l_thisEventSubscriptions = l_cacheEntry.getSubscriptionItems().get(p_eventType);
                    if (l_thisEventSubscriptions != null) {
                        l_result.addAllSubscriptions(l_thisEventSubscriptions);
                    }
                }
                // The stored parent ID drives the next cache lookup, keeping IDs and paths in step
                // while walking up.
                l_nextParentID = l_cacheEntry.getFileParentID();
            } else { // parent could not be loaded, its ID is unknown
                l_nextParentID = null;
            }
            l_fullPath = FileSystemUtil.getParentFullName(l_fullPath);
        }
        return l_result;
    }
    
    /**
     *	Replaces the cache with a new, empty one.
     */
    private void flush()
    {
        // Replacing the reference rather than clearing lets in-flight lookups finish on the old
        // instance.
        m_cache = new FreshCache(CACHE_ENTRIES_TIMEOUT, MAX_ENTRY_COUNT);
    }
        
    /**
     * Immutable pair of parent file ID and subscriptions grouped by event type; the map is null
     * when there are none.
     */
    private static class CacheEntry {
        public CacheEntry(int p_fileParentID, Map<Integer, List<SubscriptionItem>> p_subscriptionItems) {
            m_fileParentID = p_fileParentID;
            m_subscriptionItems = p_subscriptionItems;
        }
        
        public int getFileParentID() {
            return m_fileParentID;
        }

        public Map<Integer, List<SubscriptionItem>> getSubscriptionItems() {
            return m_subscriptionItems;
        }
        
        private int m_fileParentID = -1;
        private Map<Integer, List<SubscriptionItem>> m_subscriptionItems = null;
    }

    /**
     * Accumulator for one walk: collected subscriptions plus how many levels were served from the
     * cache.
     */
    private static class SubscriptionsWithHitsCount {
        public SubscriptionsWithHitsCount() {
        }
        
        public void addAllSubscriptions(List<SubscriptionItem> p_subscriptionsList) {
            m_subscriptionsList.addAll(p_subscriptionsList);
        }
        
        public void increaseHitCount() {
            m_hitsCount++;
        }
        
        public List<SubscriptionItem> getSubscriptions() {
            return m_subscriptionsList;
        }
        
        public int getHitsCount() {
            return m_hitsCount;
        }
        
        private List<SubscriptionItem> m_subscriptionsList = new ArrayList<SubscriptionItem>();
        private int m_hitsCount = 0;

    }
    
    /**
     * Cache of file ID to CacheEntry; entries expire after CACHE_ENTRIES_TIMEOUT
     */
    private FreshCache m_cache = new FreshCache(CACHE_ENTRIES_TIMEOUT, MAX_ENTRY_COUNT);
    /**
     * Timeout in milliseconds, default 120000, that is two minutes.
     */
    private static final int CACHE_ENTRIES_TIMEOUT = RuntimeProperties.getInstance().getIntegerValue("SubscriptionCache.cacheEntriesTimeout", 120000);
    private static final int MAX_ENTRY_COUNT = RuntimeProperties.getInstance().getIntegerValue("SubscriptionCache.maxEntryCount", 50000);

    /**
     * Declared after the two constants so they are already set when the constructor's FreshCache
     * is built.
     */
    private static SubscriptionCache m_singleton = new SubscriptionCache();

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionCache.java#2 $");
    }
}
