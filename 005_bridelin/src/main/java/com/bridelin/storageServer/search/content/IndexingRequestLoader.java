package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestId;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.RuntimeProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * This class keeps a pool of indexing requests which need parsing per index.
 * The pool is refilled if necessary while getting an indexing request is 
 * performed.
 */
public class IndexingRequestLoader
{
    /**
     * -1 means no index served yet; the round robin then starts from the smallest id.
     */
    private int m_lastProcessedIndexId = NON_EXISTING_INDEX;
    private final IndexingRequest.RequestSource m_lowestSourceToLoad;
    /** Loaded requests to parse, keyed and ordered by index id. */
    private NavigableMap<Integer, LinkedList<IndexingRequestId>> m_parsingRequests
        = new TreeMap<Integer, LinkedList<IndexingRequestId>>();
    private CleanlyStoppableThread m_controlledThread;
    private final static int NON_EXISTING_INDEX = -1;
    private final static int DEFAULT_PRELOADED_REQUESTS = 500;
    
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexingRequestLoader.java#2 $");
    }
    
    /**
     * Next request for indexing.
     * 
     * @return Next request, FS id -1 if nothing to process.
     */
    public synchronized IndexingRequestId getNextRequestId()
    {       
        if (!isSearchReady())
        {
            return IndexingRequestId.newRequestId(null, -1);
        }
        
        int l_indexToProcess = findFirstNonEmptyIndex();
        
        if (l_indexToProcess != NON_EXISTING_INDEX)
        {    
            LinkedList<IndexingRequestId> l_requests = m_parsingRequests.get(l_indexToProcess);
            // Shuffling before pop makes the served request random within the loaded batch.
            Collections.shuffle(l_requests);
            
            if (isEligibleForBatchReload(l_indexToProcess))
            {
                m_controlledThread.notifyOfWorkPending();
            }

            // Pop cannot fail: findFirstNonEmptyIndex returned this index only because its list is
            // not empty.
            return l_requests.pop();
        }
        else
        {
            return IndexingRequestId.newRequestId(null, -1); 
        }
    }
    
    /**
     * Scans a copy taken under the lock, so the check itself runs without holding the monitor.
     */
    public boolean hasWorkPending()
    {
        if (!isSearchReady())
        {
            return false;
        }
     
        Map<Integer, LinkedList<IndexingRequestId>> l_indexingRequests = null;
        synchronized (this)
        {
            l_indexingRequests = copy (m_parsingRequests);
        }

        for (LinkedList<IndexingRequestId> l_requests : l_indexingRequests.values())
        {
            if (l_requests != null 
                    && !l_requests.isEmpty())
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Load requests to map of <index id, requests>.  Requests are loaded from each
     * document store, in random order, until every index has the configured number
     * of preloaded requests or all document stores have been checked.
     * 
     * @param p_indexesToLoad ids of indexes to load requests for, must not be null 
     * @param p_context authorization context, should be admin, must not be null
     * 
     * @return indexes along their loaded indexing requests, empty if nothing was loaded
     * 
     * @throws BridelinException
     */
    protected Map<Integer, LinkedList<IndexingRequestId>> loadRequestsBatch(
            Set<Integer> p_indexesToLoad, Context p_context) throws BridelinException
    {
        IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
        Map<Integer, LinkedList<IndexingRequestId>> l_requests =
            new HashMap<Integer, LinkedList<IndexingRequestId>>();
        
        // Random store order keeps one store from always filling the preload quota first.
        List<String> l_names = Arrays.asList(DocumentStore.getAllDocumentStoreNames(p_context));
        Collections.shuffle(l_names);

        for (String l_docstoreName : l_names)
        {
            DocumentStore l_store = DocumentStore.findDocumentStore(l_docstoreName, p_context);
            if (l_store == null)
            {
                continue;
            }

            // Quota counts only requests gathered in this call, not those already held in
            // m_parsingRequests.
            Set<Integer> l_indexesToCheck = new HashSet<Integer>(p_indexesToLoad);
            if (!l_manager.hasPendingParsingRequests(l_store, p_context))
            {
                continue;
            }

            /* Skip indexes which already have enough requests loaded. */
            Set<Integer> l_dontCheck = new HashSet<Integer>();
            for (int l_indexId : l_indexesToCheck)
            {
                LinkedList<IndexingRequestId> l_indexRequests = l_requests.get(l_indexId);
                if (l_indexRequests != null && l_indexRequests.size() >= getNumberOfPreloadedRequests())
                {
                    l_dontCheck.add(l_indexId);
                }
            }

            l_indexesToCheck.removeAll(l_dontCheck);

            if (l_indexesToCheck.isEmpty())
            {
                break;
            }

            // Each store may return up to the preload size per index, so an index can end with
            // more than the preload size in total.
            Map<Integer, List<Integer>> l_ids = l_manager.loadNextParsingBatch(l_store, 
                    m_lowestSourceToLoad, getNumberOfPreloadedRequests(), l_indexesToCheck, p_context);
            for (int l_indexId : l_ids.keySet())
            {
                LinkedList<IndexingRequestId> l_indexRequests = l_requests.get(l_indexId);
                if (l_indexRequests == null)
                {
                    l_indexRequests = new LinkedList<IndexingRequestId>();
                    l_requests.put(l_indexId, l_indexRequests);
                }

                for (int l_requestId : l_ids.get(l_indexId))
                {
                    l_indexRequests.add(IndexingRequestId.newRequestId(l_store, l_requestId));
                }
            }
        }
        
        return l_requests; 
    }
    
    protected SliceSet getIndexSlices() throws BridelinException
    {
        return IndexManager.getInstance().getIndexes();
    }
    
    protected boolean isSearchReady()
    {
        return SearchConfiguration.getInstance().isSearchReady();
    }
    
    /**
     * Load requests from all document stores on all virtual servers.
     * This is a batch method.
     *  
     * @param p_context authorization context, should be admin, must not be null 
     * 
     * @throws BridelinException
     */
    void loadRequests(Context p_context) throws BridelinException
    {
        if (!isSearchReady())
        {
            return;
        }
        
        SliceSet l_allSlices = getIndexSlices();

        // If the set of slices changed, all loaded requests are dropped and the round robin
        // restarts.
        if (!indexIdsMatch())
        {
            resetLoadedIndexes(l_allSlices);
        }

        List<Integer> l_indexesToUpdate = new ArrayList<Integer>();
        List<Integer> l_indexesToReset = new ArrayList<Integer>();
        
        for (int l_indexId : l_allSlices.getAllSlicesIds())
        {
            if (isEligibleForBatchReload(l_indexId))
            {
                IndexSlice l_slice = l_allSlices.getSliceById(l_indexId);
                if (l_slice != null && l_slice.acceptsNewIndexingRequests(p_context))
                {
                    l_indexesToUpdate.add(l_indexId);
                    continue;
                }

                l_indexesToReset.add(l_indexId);
            }
        }
        
        Map<Integer, LinkedList<IndexingRequestId>> l_newBatch = 
            new HashMap<Integer, LinkedList<IndexingRequestId>>();
        
        for (int l_indexId : l_indexesToReset)
        {
            // Putting empty list of batches for indexes which are not in indexes to update
            // will reset the batches already stored for those indexes.
            l_newBatch.put(l_indexId, new LinkedList<IndexingRequestId>());
        }
        
        if (!l_indexesToUpdate.isEmpty())
        {
            l_newBatch.putAll(loadRequestsBatch(new HashSet<Integer>(l_indexesToUpdate), p_context));
        }
        
        if (!l_newBatch.isEmpty())
        {
            updateLoadedIndexes(copy(l_newBatch));
        }
    }

    IndexingRequestLoader(IndexingRequest.RequestSource p_lowEvent, CleanlyStoppableThread p_controlledThread)
    {
        m_lowestSourceToLoad = p_lowEvent;
        m_controlledThread = p_controlledThread;
    }

    /**
     * Is an index eligible for batch reload, that means load some more requests from the DB and
     * the filesystem, because it's below threshold?
     * 
     * @param p_indexId Index we want to check for reload eligibility.
     * 
     * @return true if index needs more requests, otherwise false.
     */
    private synchronized boolean isEligibleForBatchReload(int p_indexId)
    {
        LinkedList<IndexingRequestId> l_requests = m_parsingRequests.get(p_indexId);
        // With the default 500 an index reloads when it holds 249 or fewer requests, because 250 *
        // 2 is not below 500.
        return l_requests == null 
                || l_requests.size() * 2 < getNumberOfPreloadedRequests();
    }
    
    private synchronized boolean indexIdsMatch()
        throws BridelinException
    {
        SliceSet l_slices = getIndexSlices();
        Set<Integer> l_indexIds = l_slices.getAllSlicesIds();

        return l_indexIds.equals(m_parsingRequests.keySet());
    }
    
    private synchronized void resetLoadedIndexes(SliceSet p_slices)
    {
        m_lastProcessedIndexId = NON_EXISTING_INDEX;
        m_parsingRequests.clear();
        
        for (int l_indexId : p_slices.getAllSlicesIds())
        {
            m_parsingRequests.put(l_indexId, new LinkedList<IndexingRequestId>()); 
        }
    }
    
    private synchronized void updateLoadedIndexes(Map<Integer, LinkedList<IndexingRequestId>> p_newBatch)
    {
        m_parsingRequests.putAll(p_newBatch);
    }

    /**
     * Finds the next index with pending requests, going in ascending id order from the
     * index after the last processed one and wrapping around to the smallest id.
     * 
     * @return Index id if its index block is not empty, otherwise -1.  If nothing
     * is found, {@link #m_lastProcessedIndexId} will be set to -1.
     */
    private synchronized int findFirstNonEmptyIndex()
    {
        NavigableSet<Integer> l_keys = m_parsingRequests.navigableKeySet();
        int l_currentIndex = m_lastProcessedIndexId;
        
        List<Integer> l_keySequence = new ArrayList<Integer>();
        // Keys above the last processed id come first, then the lower ones including it; e.g. keys
        // 1,2,3 with last 2 give the order 3,1,2.
        l_keySequence.addAll(l_keys.tailSet(l_currentIndex, false));
        l_keySequence.addAll(l_keys.headSet(l_currentIndex, true));
        
        LinkedList<IndexingRequestId> l_requests = null;
        Iterator<Integer> l_indexIds = l_keySequence.iterator();
        while (l_indexIds.hasNext()
                && (l_requests == null || l_requests.isEmpty()))
        {
            l_currentIndex = l_indexIds.next();
            l_requests = m_parsingRequests.get(l_currentIndex);
        }
        
        if (l_requests == null || l_requests.isEmpty())
        {
            m_lastProcessedIndexId = NON_EXISTING_INDEX;
        }
        else
        {
            m_lastProcessedIndexId = l_currentIndex;
        }
        
        return m_lastProcessedIndexId;
    }
    
    /**
     * Read on every call, so a runtime property change takes effect without a restart.
     */
    private int getNumberOfPreloadedRequests()
    {
        return RuntimeProperties.getInstance().getIntegerValue(
                "IndexingRequestLoader.numberOfPreloadedRequests", DEFAULT_PRELOADED_REQUESTS);
    }
    
    /**
     * Deep enough that callers and the stored map never share list instances.
     */
    private static Map<Integer, LinkedList<IndexingRequestId>> copy(
            Map<Integer, LinkedList<IndexingRequestId>> p_source)
    {
        Map<Integer, LinkedList<IndexingRequestId>> l_copy =
            new HashMap<Integer, LinkedList<IndexingRequestId>>();
        
        for (Map.Entry<Integer, LinkedList<IndexingRequestId>> l_entry : p_source.entrySet())
        {
            l_copy.put(l_entry.getKey(), new LinkedList<IndexingRequestId>(l_entry.getValue()));
        }
        
        return l_copy;
    }
}
