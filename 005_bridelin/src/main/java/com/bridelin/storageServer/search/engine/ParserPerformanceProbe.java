package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.trackers.IndexingStatisticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that determines whether the parsing process for documents is stalled,
 * and reports the result to IndexingStatisticsTracker.
 * Procedure is as follows:
 *      - for each knowledge center with more pending parsing requests than the configured threshold, a request
 *        from the parsing queue is tracked, along with the number of checks it has been seen in
 *      - if the tracked request is still in the queue on a later check, its count is increased
 *      - knowledge centers below the request threshold are tracked with an invalid request id
 * Processing is considered stalled (this class sends back information that parsing has stalled) if:
 *      - there is at least one knowledge center whose tracked request count is higher than 1
 *      - this condition has persisted for at least m_threshold consecutive checks
 */
public class ParserPerformanceProbe
{
    /**
     * Class used to store the tracked request of a knowledge center and the number of checks it has been seen in.
     * The initial count is 1, and it never grows beyond the given maximum.
     */
    private static class PendingRequestId extends IndexingRequestId
    {

        /**
         * Copies only the docstore and request id of the given request, so equals checks against
         * INVALID_REQUEST_ID and existence lookups use just those two values.
         */
        PendingRequestId(IndexingRequestId p_requestId, int p_maximumTimes)
        {
            super(p_requestId.getDocstore(), p_requestId.getRequestId());
            m_maxOccurences = p_maximumTimes;
        }

        public void increaseOccurences()
        {
            // The count is capped at the maximum, which is m_threshold here, so a request stuck
            // for a long time cannot overflow the counter; any value above 1 already counts as
            // stalled.
            if (m_occurences < m_maxOccurences) {
                m_occurences++;
            }
        }

        public int getOccurences()
        {
            return m_occurences;
        }

        private int m_occurences = 1;
        private final int m_maxOccurences;
    }
    
    /**
     * Creates new instance of parsing probe.
     * @param p_checkedInterval - amount of time between checks, in seconds
     * @param p_expectedSpeed - expected speed of parsingIndex for all docstore, in records per second
     */
    public ParserPerformanceProbe(int p_checkedInterval, int p_expectedSpeed)
    {
        m_checkedInterval = p_checkedInterval;
        m_parsingSpeed = p_expectedSpeed;
        RuntimeProperties l_properties = RuntimeProperties.getInstance();
        // Number of consecutive stalled checks needed before a stall is reported; defaults to 12,
        // so with a 300 second interval a stall is reported after about an hour.
        m_threshold = l_properties.getIntegerValue("ParserPerformanceProbe.stallTreshold", DEFAULT_COUNTER_TRESHOLD);
    }

    /**
     * Performs check for stalled parsing of service.
     * <p>
     * If it has been at least m_checkedInterval seconds since last probe check, the tracked requests
     * of all knowledge centers are updated. If any knowledge center has a request that was seen in more than
     * one check, the stall counter is increased, otherwise it is reset. Parsing is reported as stalled
     * to IndexingStatisticsTracker once the stall counter reaches m_threshold, and as not stalled otherwise.
     */
    public void checkParsingStalled() throws BridelinException
    {
        // Calls made before the interval has elapsed do nothing, so callers may invoke this as
        // often as they like.
        if (shouldPerformCheck()) {
            try {
                updateTrackedRequests();
                if (isStoreProcessingStalled()) {
                    markProcessingStalled();
                }
                else {
                    resetProcessingStalled();
                }
                if (isProcessingStalled()) {
                    reportStalledParsing(true);
                }
                else {
                    // if processing is not stalled, we want to note that
                    reportStalledParsing(false);
                }
            }
            finally {
                // The check time is set even when the update throws, so a failing database is
                // retried only after a full interval instead of on every call.
                setLastCheckTime();
            }
        }
    }

    /**
     * Returns true if parsing index should be checked for processing or not
     * @return true if parsing index should be checked for processing or not
     */
    private boolean shouldPerformCheck()
    {
        // The starting value of 0 makes the first call always perform a check. The 1000L keeps the
        // multiplication in long arithmetic.
        return (System.currentTimeMillis() - m_lastCheckPerformed >= m_checkedInterval * 1000L);
    }

    /**
     * Sets last check time to current time
     */
    private void setLastCheckTime()
    {
        m_lastCheckPerformed = System.currentTimeMillis();
    }

    /**
     * Returns the position in the parsing queue to probe for each knowledge center: the number of items
     * expected to be parsed during one interval, split across all knowledge centers.
     * @param p_documentStoreCount - amount of open knowledge centers
     * @return position in the parsing queue of a knowledge center
     */
    private int getOffset(int p_documentStoreCount)
    {
        // Example: a 300 second interval at 10 records per second across 4 knowledge centers
        // probes position 750. A request that far back should be parsed within one interval, so
        // finding it again at the next check means parsing is behind. Throws ArithmeticException
        // when there are no knowledge centers.
        return (m_checkedInterval * m_parsingSpeed) / p_documentStoreCount;
    }

    /**
     * Returns true if processing of any knowledge center is stalled
     * @return true if processing is stalled (a tracked request has been seen in more than one check)
     */
    private boolean isStoreProcessingStalled()
    {
        for (String l_key : m_pendingRequestId.keySet()) {
            PendingRequestId l_id = m_pendingRequestId.get(l_key);
            // A single knowledge center whose tracked request was seen twice is enough to count
            // this check as stalled.
            if (l_id != null && l_id.getOccurences() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the request currently tracked for the given knowledge center, or null if there is none.
     */
    private PendingRequestId getAlreadyStalledRequest(String p_documentStoreName)
    {
        return m_pendingRequestId.get(p_documentStoreName);
    }

    /**
     * Marks processing as stalled
     */
    private void markProcessingStalled()
    {
        // The counter is capped at m_threshold, so it cannot overflow and a stall stays reported
        // until a check resets it.
        if (m_stallCounter < m_threshold) {
            m_stallCounter++;
        }
    }

    /**
     * Resets processing stall counter
     */
    private void resetProcessingStalled()
    {
        m_stallCounter = 0;
    }

    /**
     * Returns true if a knowledge center has been found stalled in at least m_threshold consecutive checks.
     * @return if processing is stalled for at least m_threshold checks
     */
    private boolean isProcessingStalled()
    {
        // With a threshold of 0 or less this is always true.
        return m_stallCounter >= m_threshold;
    }

    /**
     * Adds/Updates indexing request, and updates counts for each knowledge center
     */
    private void trackIndexingRequest(String p_key, IndexingRequestId p_indexingRequestId)
    {
        PendingRequestId l_id = m_pendingRequestId.get(p_key);
        // An invalid id always replaces the entry, which resets its count to 1, so knowledge
        // centers below the request threshold never count as stalled.
        if (l_id == null || IndexingRequest.INVALID_REQUEST_ID.equals(p_indexingRequestId)) {
            m_pendingRequestId.put(p_key, new PendingRequestId(p_indexingRequestId, m_threshold));
        }
        else {
            // The same request was tracked on a previous check, so its count grows by one.
            l_id.increaseOccurences();
        }
    }

    /**
     * Updates the tracked request of each knowledge center
     */
    private void updateTrackedRequests() throws BridelinException
    {
        Context l_context = null;
        try {
            l_context = AdminUtil.getContextForAdmin("ParserPerformanceProbe");
            IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
            String l_storeNames[] = DocumentStore.getAllDocumentStoreNames(l_context);
            int l_offset = getOffset(l_storeNames.length);
            for (String l_storeName : l_storeNames) {
                DocumentStore l_documentStore = DocumentStore.findDocumentStore(l_storeName, l_context);
                if (requestCountExceedsThreshold(l_documentStore, l_context)) {
                    PendingRequestId l_pendingRequest = getAlreadyStalledRequest(l_storeName);
                    //ensure the tracked request is still in queue
                    if (l_pendingRequest != null && !IndexingRequest.INVALID_REQUEST_ID.equals(l_pendingRequest)
                            && requestExists(l_pendingRequest, l_context)) {
                        trackIndexingRequest(l_storeName, l_pendingRequest);
                    }
                    else {
                        // A new request is picked from the queue, with a fresh count, when nothing
                        // is tracked yet, the previous check was below the request threshold, or
                        // the tracked request has left the queue.
                        m_pendingRequestId.remove(l_storeName);
                        IndexingRequestId l_indexingRequestId = l_manager.getNthParsingId(l_documentStore, l_offset, l_context);
                        trackIndexingRequest(l_storeName, l_indexingRequestId);
                    }
                }
                else {
                    trackIndexingRequest(l_storeName, IndexingRequest.INVALID_REQUEST_ID);
                    
                }
            }
        }
        finally {
            if (l_context != null) {
                // The context is used only to read data, so it is always rolled back, whether or
                // not an exception occurred.
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Searches database to see if request with provided Id exists in queue for parsing
     * @param p_requestId - Id to search for
     * @param p_context - admin context
     * @return true if record with provided id still exists
     * @throws StorageServerException
     */
    private boolean requestExists(PendingRequestId p_requestId, Context p_context) throws StorageServerException
    {
        IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
        return l_manager.parsingRequestExists(p_requestId.getDocstore(), p_requestId.getRequestId(), p_context);
    }
    
    /**
     * Returns true if database contains more parsing requests for provided knowledge center than the configured
     * request threshold (DEFAULT_REQUESTS_THRESHOLD by default)
     * @param p_documentStore
     * @param p_context
     * @return true if database contains more requests for provided knowledge center than the request threshold
     */
    private boolean requestCountExceedsThreshold(DocumentStore p_documentStore, Context p_context) throws StorageServerException
    {
        IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
        RuntimeProperties l_props = RuntimeProperties.getInstance();
        int l_noOfRequests = l_props.getIntegerValue("ParserPerformanceProbe.requestTreshold", DEFAULT_REQUESTS_THRESHOLD);
        // Counting stops at threshold+1, which is enough to decide "greater than" without counting
        // the whole queue.
        int l_parsingIndexCount = l_manager.getPendingRequestCount(p_documentStore, l_noOfRequests+1,
                IndexingRequestManager.ProcessingMode.PARSING, p_context);
        return l_parsingIndexCount > l_noOfRequests;
    }

    /**
     * Adds information to IndexingStatisticsTracker that parsing is either stalled or not.
     * @param p_isStalled
     * @throws BridelinException
     */
    private void reportStalledParsing(boolean p_isStalled) throws BridelinException
    {
        IndexingStatisticsTracker tracker = IndexingStatisticsTracker.getInstance();
        tracker.trackParsingStalled(p_isStalled);
    }

    private Map<String, PendingRequestId> m_pendingRequestId = new HashMap<String, PendingRequestId>();

    // time between full checks, in seconds
    private final int m_checkedInterval;

    // expected parsing speed for all knowledge centers, in items per second
    private final int m_parsingSpeed;
    private int m_stallCounter = 0;
    private long m_lastCheckPerformed = 0;

    private final int m_threshold;

    private static final int DEFAULT_COUNTER_TRESHOLD = 12;
    private static final int DEFAULT_REQUESTS_THRESHOLD = 10000;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/ParserPerformanceProbe.java#2 $");
    }
}
