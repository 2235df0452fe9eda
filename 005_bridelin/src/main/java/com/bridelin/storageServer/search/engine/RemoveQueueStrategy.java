/*
 * Restricts the removal queue to requests that match filters built in initialize, then counts,
 * lists or deletes those requests through the SQL handler found on the base database connection.
 * initialize fills the restriction list, and getQueueSize, dumpQueue and purgeQueue all read it
 * through getRestrictions, so initialize must run first for any filter to apply. Without it, the
 * queries receive an empty list. Each database method casts a context to ContextImpl, so only that
 * Context implementation is accepted.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.FormatString;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.index.ProgressCounter;
import com.bridelin.storageServer.search.engine.sql.IndexingQueueManagerSql;
import com.bridelin.util.api.ApirunUtility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Class for removal queue. Handles dumping, purging and logging of remove queue
 */
public class RemoveQueueStrategy implements QueueAccessStrategy
{
    /**
     * Initializes queue reduction parameters.
     */
    @Override
    public void initialize(IndexSlice p_targetSlice, Set<Integer> p_validIndexes, boolean p_deletedIndexes, boolean p_deletedPaths, Timestamp p_targetTime, boolean p_youngerThanTimestamp, IndexingRequest.RequestSource p_requestSource, int p_parentPathId)
    {
        // Restrictions are collected in a fixed order: slice, deleted indexes, age, then source. A
        // null slice, time or source, or a false p_deletedIndexes, adds nothing, so a call with
        // all of these empty leaves the filter unchanged.
        List<IndexingQueueManagerSql.RequestRestriction> l_restrictions = new ArrayList<IndexingQueueManagerSql.RequestRestriction>();

        if (p_targetSlice != null) {
            l_restrictions.add(IndexingQueueManagerSql.createIndexNumberRemovedRestriction(p_targetSlice.getId()));
        }
        if (p_deletedIndexes) {
            // The deleted-index restriction is built from p_validIndexes and is added only when
            // p_deletedIndexes is true.
            l_restrictions.add(IndexingQueueManagerSql.createDeletedIndexesRemovedRestriction(p_validIndexes));
        }
        if (p_targetTime != null) {
            // p_youngerThanTimestamp decides which side of p_targetTime the age restriction keeps;
            // it has no effect when p_targetTime is null.
            l_restrictions.add(IndexingQueueManagerSql.createAgeRestriction(p_targetTime, p_youngerThanTimestamp));
        }
        if (p_requestSource != null) {
            l_restrictions.add(IndexingQueueManagerSql.createSourceRestriction(p_requestSource));
        }
        // The new restrictions are appended, not swapped in, so a second initialize call adds its
        // restrictions to those from the first.
        m_restrictions.addAll(l_restrictions);
    }

    /**
     * Returns internally stored restrictions
     */
    @Override
    public List<IndexingQueueManagerSql.RequestRestriction> getRestrictions()
    {
        // This returns the live list, not a copy, so anything a caller adds or removes changes
        // what later size, dump and purge queries filter on.
        return m_restrictions;
    }

    /**
     * Gets the queue size for the instance of this class.
     * 
     * @param p_context
     *            The security context.
     * @return The queue size.
     */
    @Override
    public long getQueueSize(Context p_context) throws BridelinException
    {
        // The cast requires the context to be a ContextImpl; any other Context implementation
        // fails here with a ClassCastException.
        JDBCConnection l_docstoreConn = ((ContextImpl) p_context).getBaseDBConnection();
        IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql) l_docstoreConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
        return l_sql.getRemoveQueueRequestCount(getRestrictions(), l_docstoreConn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bridelin.storageServer.search.engine.QueueAccessStrategy#logQueueSize(long, com.bridelin.util.api.ApirunUtility)
     */
    @Override
    public void logQueueSize(long p_queueSize, ApirunUtility p_script)
    {
        p_script.log("Removed queue has " + p_queueSize + " unprocessed requests matching your filter.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bridelin.storageServer.search.engine.QueueAccessStrategy#dumpQueue(com.bridelin.util.api.ApirunUtility, com.bridelin.security.api.Context)
     */
    @Override
    public void dumpQueue(ApirunUtility p_script, Context p_context) throws BridelinException
    {
        // LinkedHashMap keeps insertion order, so the six headers line up with the six cells that
        // each row adds below, in the same order.
        Map<String, Integer> l_headers = new LinkedHashMap<String, Integer>();
        l_headers.put("Number", 10);
        l_headers.put("Path", 150);
        l_headers.put("VS", 5);
        l_headers.put("Age", 30);
        l_headers.put("Operation", 10);
        l_headers.put("Index", 15);
        p_script.logTableHeader(l_headers);
        JDBCConnection l_baseConn = ((ContextImpl) p_context).getBaseDBConnection();
        IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql) l_baseConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
        // Only request ids are fetched here; each full request is then loaded separately inside
        // the loop.
        List<Integer> l_removeRequests = l_sql.getRemoveQueueDump(getRestrictions(), l_baseConn);
        SearchConfiguration l_config = SearchConfiguration.getInstance();
        IndexManager l_indexManager = l_config.getIndexManager();
        SliceSet l_sliceSet = l_indexManager.getIndexes();
        int l_counter = 1;
        for (int l_requestId : l_removeRequests) {
            IndexingQueueManagerSql.RemovedRequest l_request = l_sql.loadRemovedRequest(l_requestId, l_baseConn);
            // A request that no longer loads is skipped. Because the counter advances only for
            // printed rows, the Number column runs 1, 2, 3 with no gaps.
            if (l_request != null) {
                List<String> l_columns = new ArrayList<String>();
                l_columns.add(String.valueOf(l_counter));
                l_counter++;
                // A request whose full path equals this marker string gets N/A for both Path and
                // VS, with no file system lookup; any other request is looked up and also gets N/A
                // when no entry is found.
                if (StringUtils.equals("#####", l_request.getFullPath())) {
                    l_columns.add("N/A");
                    l_columns.add("N/A");
                }
                else {
                    FileSystemEntry l_fSEntry = FileSystem.findEntry(l_request.getVirtualServer(), l_request.getFullPath(), false, p_context);
                    if (l_fSEntry != null) {
                        // The Path column shows the entry's name from getName, not the full path,
                        // and VS shows the id of the entry's virtual server.
                        l_columns.add(l_fSEntry.getName());
                        l_columns.add(String.valueOf(l_fSEntry.getVirtualServer().getID()));
                    }
                    else {
                        l_columns.add("N/A");
                        l_columns.add("N/A");
                    }
                }
                // Age is the current time minus the insertion time, in milliseconds; for example,
                // a request inserted 90000 ms ago is passed to the formatter as 90000 with the
                // English language code.
                long l_age = System.currentTimeMillis() - l_request.getInserted();
                l_columns.add(FormatString.millisToLongDHMS(l_age, Locale.ENGLISH.getLanguage()));
                l_columns.add(IndexingRequestManager.OperationType.REMOVE.toString());
                int l_sliceId = l_request.getTargetSlice();
                // The slice id is printed only if the current slice set still holds that slice;
                // otherwise the Index column shows a dash.
                IndexSlice l_targetSlice = l_sliceSet.getSliceById(l_sliceId);
                if (l_targetSlice != null) {
                    l_columns.add(String.valueOf(l_sliceId));
                }
                else {
                    l_columns.add("-");
                }
                p_script.logTableRow(l_columns);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bridelin.storageServer.search.engine.QueueAccessStrategy#purgeQueue(com.bridelin.util.api.ApirunUtility)
     */
    @Override
    public void purgeQueue(ApirunUtility p_script) throws BridelinException
    {
        Context l_context = null;
        long l_requestCounter = 0;
        try {
            // purgeQueue opens its own admin context instead of taking one from the caller, so it
            // owns every commit and rollback on that context.
            l_context = AdminUtil.getContextForAdmin("QueueManager");
            JDBCConnection l_baseConn = ((ContextImpl) l_context).getBaseDBConnection();
            IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql) l_baseConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
            List<Integer> l_removeReqsIds = l_sql.getRemoveQueueDump(getRestrictions(), l_baseConn);

            int l_requestCount = l_removeReqsIds.size();
            int l_cntDel = 0;
            // The progress counter gets the request count for both of its arguments and decides,
            // after each request, whether a progress line is due.
            ProgressCounter l_progressCounter = new ProgressCounter(l_requestCount, l_requestCount);

            p_script.log("Found " + l_requestCount + " requests to be deleted.");
            for (int l_requestToBeDeleted : l_removeReqsIds) {
                JDBCConnection l_conn = ((ContextImpl) l_context).getBaseDBConnection();
                // Only successful deletions raise l_cntDel, while l_requestCounter counts every
                // attempt, so the final log can report fewer deletions than the number of requests
                // found.
                if (l_sql.deleteRemoveRequest(l_requestToBeDeleted, l_conn)) // true if request deleted successfully
                {
                    l_cntDel++;
                }

                l_requestCounter++;
                if (l_progressCounter.loggingPercentageReached(l_requestCounter)) {
                    p_script.log("Processed " + l_progressCounter.getProcessedInPercent(l_requestCounter) + "%, there are " + l_progressCounter.getEntriesToProcess(l_requestCounter) + " requests left.");
                }
                // Committing after each request makes every deletion durable on its own; a failure
                // midway keeps the earlier deletions, and the finally block rolls back only the
                // work not yet committed.
                l_context.commitContext();
            }
            p_script.log("Deleted " + l_cntDel + " requests from the remove queue.");
            // Clearing the reference after success stops the finally block from rolling back a
            // context whose work is already committed.
            l_context = null;
        }
        finally {
            if (l_context != null) {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Every query of this instance reads this list. It starts empty and is filled only by
     * initialize.
     */
    private List<IndexingQueueManagerSql.RequestRestriction> m_restrictions = new ArrayList<IndexingQueueManagerSql.RequestRestriction>();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/RemoveQueueStrategy.java#2 $");
    }
}
