/*
 * Queue access strategy for the parsing queue, which each document store keeps in its own
 * database. initialize has to run first: it builds the SQL restrictions and stores the target
 * slice and parent path id. getQueueSize, dumpQueue and purgeQueue then visit every document
 * store, look up the SQL handler on that store's connection, and apply the same restrictions and
 * parent path. purgeQueue locks each matching request and commits the lock. It then deletes the
 * request, or detaches only the targeted index from a request that names two indexes.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.FormatString;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.content.index.ProgressCounter;
import com.bridelin.storageServer.search.engine.sql.IndexingQueueManagerSql;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ParseQueueStrategy implements QueueAccessStrategy
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/ParseQueueStrategy.java#2 $");
    }

    /**
     * Returns the field itself, which stays empty until initialize has run.
     */
    @Override
    public List<IndexingQueueManagerSql.RequestRestriction> getRestrictions()
    {
        return m_restrictions;
    }

    /**
     * Runs under its own admin context and commits after each lock and after each handled request,
     * so work already done stays in place if a later request fails; the final rollback discards
     * only uncommitted changes.
     */
    @Override
    public void purgeQueue(ApirunUtility p_script) throws BridelinException
    {
        Context l_context = null;
        long l_requestCounter = 0;
        try
        {
            IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
            l_context = AdminUtil.getContextForAdmin("QueueManager");
            // The same owner id is used to lock every request in this purge, across all document
            // stores.
            int l_lockOwner = IndexingRequestManager.getUniqueRowOwnerId();
            for (String l_docstoreName : DocumentStore.getAllDocumentStoreNames(l_context))
            {
                DocumentStore l_store = DocumentStore.findDocumentStore(l_docstoreName, l_context);
                JDBCConnection l_docstoreConn = ((ContextImpl)l_context).getDBConnection(l_store.getName());
                IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql)l_docstoreConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
                // The count is only used for the log line and to set up progress reporting; the
                // ids fetched next decide which requests are actually handled.
                int l_requestCount = l_sql.getParseQueueRequestCount(getRestrictions(), m_parentPathId, l_docstoreConn);
                ProgressCounter l_counter = new ProgressCounter(l_requestCount, l_requestCount);
                int l_deletedCount = 0;
                p_script.log("Found " + l_requestCount + " requests to be deleted.");
                List<Integer> l_ids = l_sql.getParseQueueDump(getRestrictions(), m_parentPathId, l_docstoreConn);
                for (int l_id : l_ids)
                {
                    IndexingRequestId l_requestId = IndexingRequestId.newRequestId(l_store, l_id);
                    // A request that no longer exists comes back as null and is skipped without
                    // being counted.
                    IndexingRequest l_request = l_manager.getRequestById(l_requestId, IndexingRequestManager.ProcessingMode.PARSING, l_context);
                    if(l_request != null)
                    {
                        try
                        {
                            // Lock immediately, or skip to the next request.
                            l_request.lockForOwner(l_lockOwner);
                            // Commits the lock on its own before any change, so the lock is stored
                            // before the request is re-read and modified.
                            l_context.commitContext();

                            // Re-fetch the locked object for modification.
                            IndexingRequest l_lockedRequest = l_manager.getRequestById(l_requestId, IndexingRequestManager.ProcessingMode.PARSING, l_context);

                            // If the request vanished after it was locked, it is neither counted
                            // nor changed, and no further commit is made for it.
                            if(l_lockedRequest != null)
                            {
                                // With no target slice, every request matching the restrictions is
                                // deleted outright.
                                if(m_targetSlice != null)
                                {
                                    IndexSlice l_primary = l_lockedRequest.getPrimaryIndex();
                                    IndexSlice l_secondary = l_lockedRequest.getSecondaryIndex();

                                    if(l_primary != null && l_secondary != null)
                                    {
                                        // When a request targets two indexes, only the targeted
                                        // one is removed. If the target is the primary, the
                                        // secondary becomes the primary; if it is the secondary,
                                        // only the primary is kept. The request itself survives
                                        // and its owner is reset, also when it is not related
                                        // to the target slice.
                                        l_lockedRequest.resetOwner();
                                        // For example, with primary 3 and secondary 5, a target of
                                        // 3 makes 5 the primary, while a target of 5 drops 5 and
                                        // keeps 3; in both cases the request is kept and not added
                                        // to the deleted count.
                                        if(m_targetSlice.getId() == l_primary.getId())
                                        {
                                            l_sql.changeSecondaryIndexToPrimary(l_id, l_secondary.getId(), l_docstoreConn);
                                        }
                                        else if(m_targetSlice.getId() == l_secondary.getId())
                                        {
                                            l_sql.keepOnlyPrimaryIndexId(l_id, l_docstoreConn);
                                        }
                                    }
                                    else if((l_primary != null && m_targetSlice.getId() == l_primary.getId())
                                            || (l_secondary != null && m_targetSlice.getId() == l_secondary.getId()))
                                    {
                                        // A request whose only index is the target, such as
                                        // primary 3 with no secondary and target 3, is removed
                                        // completely.
                                        l_lockedRequest.delete();
                                        l_deletedCount++;
                                    }
                                    else
                                    {
                                        // The request is not related to the target slice.
                                        l_lockedRequest.resetOwner();
                                    }
                                }
                                else
                                {
                                    l_lockedRequest.delete();
                                    l_deletedCount++;
                                }
                                // Counts every handled request, including requests that were only
                                // rewritten or released, so progress reflects all of the work and
                                // not only deletions.
                                l_requestCounter++;
                                // Logs only when the ProgressCounter reports a logging point, not
                                // after every request.
                                if(l_counter.loggingPercentageReached(l_requestCounter))
                                {
                                    p_script.log("Processed " + l_counter.getProcessedInPercent(l_requestCounter) + "%, there are " + l_counter.getEntriesToProcess(l_requestCounter) + " requests left.");
                                }
                                l_context.commitContext();
                            }
                        }
                        catch(InstanceOutOfSyncException l_iose)
                        {
                            // Another request controller has picked up the job. Proceed to next request.
                        }
                    }
                }

                // The per-store total includes only real deletions; requests that were rewritten
                // or released are not counted.
                p_script.log("Deleted " + l_deletedCount + " requests from the parsing queue stored in document store " + l_docstoreName + ".");
            }
        }
        finally
        {
            if(l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Read-only listing: it runs under the caller's context, takes no locks and commits nothing,
     * and the row number keeps counting across all document stores.
     */
    @Override
    public void dumpQueue(ApirunUtility p_script, Context p_context) throws BridelinException
    {
        // A LinkedHashMap keeps the insertion order, so the columns appear in the order they are
        // put here.
        Map<String, Integer> l_header = new LinkedHashMap<String, Integer>();
        l_header.put("Number", 10);
        l_header.put("Path", 150);
        l_header.put("VS", 5);
        l_header.put("Age", 30);
        l_header.put("Operation", 10);
        l_header.put("Indexes", 15);
        p_script.logTableHeader(l_header);

        IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
        int l_counter = 1;
        for (String l_docstoreName : DocumentStore.getAllDocumentStoreNames(p_context))
        {
            DocumentStore l_store = DocumentStore.findDocumentStore(l_docstoreName, p_context);
            JDBCConnection l_docstoreConn = ((ContextImpl)p_context).getDBConnection(l_store.getName());
            IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql)l_docstoreConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
            List<Integer> l_requestIds = l_sql.getParseQueueDump(getRestrictions(), m_parentPathId, l_docstoreConn);
            for (int l_id : l_requestIds)
            {
                IndexingRequestId l_requestId = IndexingRequestId.newRequestId(l_store, l_id);
                IndexingRequest l_request = l_manager.getRequestById(l_requestId, IndexingRequestManager.ProcessingMode.PARSING, p_context);
                if(l_request != null)
                {
                    List<String> l_row = new ArrayList<String>();
                    l_row.add(String.valueOf(l_counter));
                    l_counter++;

                    // A full path equal to this marker string skips the file-system lookup and
                    // puts N/A in both the Path and VS columns.
                    if(StringUtils.equals("#####", l_request.getFullPath()))
                    {
                        l_row.add("N/A");
                        l_row.add("N/A");
                    }
                    else
                    {
                        FileSystemEntry l_entry = FileSystem.findEntry(l_request.getVirtualServer(), l_request.getFullPath(), false, p_context);
                        // A path that no longer resolves to an entry also shows N/A in both
                        // columns instead of failing the dump.
                        if(l_entry != null)
                        {
                            l_row.add(l_entry.getName());
                            l_row.add(String.valueOf(l_entry.getVirtualServer().getID()));
                        }
                        else
                        {
                            l_row.add("N/A");
                            l_row.add("N/A");
                        }
                    }

                    // Age is the current time minus the time the request was inserted, formatted
                    // with the English language code.
                    long l_duration = System.currentTimeMillis() - l_request.getInserted().getTime();
                    l_row.add(FormatString.millisToLongDHMS(l_duration, Locale.ENGLISH.getLanguage()));
                    l_row.add(l_request.getOperationType().toString());
                    // The Indexes column reads "3/5" for primary 3 with secondary 5, "3" for a
                    // primary only, "-/5" for a secondary only and "-" for neither.
                    StringBuilder l_indexList = new StringBuilder();
                    IndexSlice l_primary = l_request.getPrimaryIndex();
                    IndexSlice l_secondary = l_request.getSecondaryIndex();
                    if(l_primary != null)
                    {
                        l_indexList.append(l_primary.getId());
                    }
                    else
                    {
                        l_indexList.append("-");
                    }
                    if(l_secondary != null)
                    {
                        l_indexList.append("/");
                        l_indexList.append(l_secondary.getId());
                    }
                    l_row.add(l_indexList.toString());

                    p_script.logTableRow(l_row);
                }
            }
        }
    }

    /**
     * Adds up the per-store counts under the same restrictions and parent path that dumpQueue and
     * purgeQueue use, so the size matches what they would handle.
     */
    @Override
    public long getQueueSize(Context p_context) throws BridelinException
    {
        long l_size = 0;
        for (String l_docstoreName : DocumentStore.getAllDocumentStoreNames(p_context))
        {
            DocumentStore l_store = DocumentStore.findDocumentStore(l_docstoreName, p_context);
            JDBCConnection l_docstoreConn = ((ContextImpl)p_context).getDBConnection(l_store.getName());
            IndexingQueueManagerSql l_sql = (IndexingQueueManagerSql)l_docstoreConn.sqlClassLookup(IndexingQueueManager.SQL_HANDLER);
            l_size += l_sql.getParseQueueRequestCount(getRestrictions(), m_parentPathId, l_docstoreConn);
        }
        return l_size;
    }

    @Override
    public void logQueueSize(long p_size, ApirunUtility p_script)
    {
        p_script.log("Parsing queue has " + p_size + " unprocessed requests matching your filter.");
    }

    /**
     * Must run before the other methods. Each call adds its restrictions to the ones already
     * stored instead of replacing them. p_existingIndexes is used only when p_deletedIndexes is
     * set, and p_youngerThanTimestamp is used only when p_targetTime is not null.
     */
    @Override
    public void initialize(IndexSlice p_targetSlice, Set<Integer> p_existingIndexes,
                           boolean p_deletedIndexes, boolean p_deletedPaths, Timestamp p_targetTime,
                           boolean p_youngerThanTimestamp, IndexingRequest.RequestSource p_requestSource, int p_parentPathId)
    {
        m_targetSlice = p_targetSlice;
        List<IndexingQueueManagerSql.RequestRestriction> l_restrictions = new ArrayList<IndexingQueueManagerSql.RequestRestriction>();
        // The null-owner restriction is added on every call, whatever the other arguments are.
        l_restrictions.add(IndexingQueueManagerSql.createNullOwnerRestriction());
        if(p_targetSlice != null)
        {
            l_restrictions.add(IndexingQueueManagerSql.createIndexNumberRestriction(p_targetSlice.getId()));
        }
        if(p_deletedIndexes)
        {
            l_restrictions.add(IndexingQueueManagerSql.createDeletedIndexesRestriction(p_existingIndexes));
        }
        if(p_deletedPaths)
        {
            l_restrictions.add(IndexingQueueManagerSql.createLostPathRestriction());
        }
        if(p_targetTime != null)
        {
            l_restrictions.add(IndexingQueueManagerSql.createAgeRestriction(p_targetTime, p_youngerThanTimestamp));
        }
        if(p_requestSource != null)
        {
            l_restrictions.add(IndexingQueueManagerSql.createSourceRestriction(p_requestSource));
        }
        m_restrictions.addAll(l_restrictions);
        // The parent path id is stored as given and passed to every count and dump query.
        m_parentPathId = p_parentPathId;
    }

    private List<IndexingQueueManagerSql.RequestRestriction> m_restrictions = new ArrayList<IndexingQueueManagerSql.RequestRestriction>();

    private int m_parentPathId;

    /**
     * Null means the purge deletes every matching request; otherwise it decides whether a request
     * is deleted, rewritten or only released.
     */
    private IndexSlice m_targetSlice;
}
