package com.bridelin.storageServer.search.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequestManager.OperationType;
import com.bridelin.storageServer.search.engine.IndexingRequestManager.ProcessingMode;
import com.bridelin.storageServer.search.engine.sql.IndexingRequestManagerSql;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.ContextHolder;
import com.bridelin.workflow.jetengine.instances.ContextHolderManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper for indexing requests.
 */
public class IndexingRequest extends ContextHolder
{
    public static enum ParseResult
    {
        SUCCESS,
        FAILURE,
        NOT_PARSED_YET,
    }

    public static enum RequestSource
    {
        EVENT,
        BATCH,
        PREPARE
    }

    /**
     * Built with a null docstore and ID -1, matching NON_EXISTENT_REQUEST. getDocstoreConnection
     * must never be called with it.
     */
    public static final IndexingRequestId INVALID_REQUEST_ID = IndexingRequestId.newRequestId(null, -1);
    public static final int NON_EXISTENT_REQUEST = -1;
    public static final int NO_OWNER = 0;
    /**
     * Placeholder path for requests whose entry path or virtual server could not be resolved.
     */
    public static final String NON_EXISTENT_PATH = "#####";

    /*
     * Static method to give back an indexing request object.
     */
    public static IndexingRequest loadRequest(IndexingRequestId p_requestId, ProcessingMode p_mode, Context p_context) throws JetEngineException
    {
        // A cached instance is returned without taking the row lock or re-reading the DB. Callers
        // may therefore get state that lockForOwner and the other mutators will refresh through
        // checkAccess.
        ContextHolder l_ctxHolder = ContextHolderManager.getInstance().findInstance(String.valueOf(p_requestId.getRequestId()), IndexingRequest.class, p_context);
        if (l_ctxHolder != null)
        {
            // If we already have this instance cached, we will return it right away
            return (IndexingRequest) l_ctxHolder;
        }
    
        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_wrapper = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(p_requestId, p_context);
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

                // The row is locked before it is read. If the lock fails, the row is treated as
                // gone and null is returned instead of throwing.
                if (l_docStoreSql.lockRequest(p_requestId.getRequestId(), p_mode, l_docstoreConn) == false)
                {
                    return null; // means that the lock of this instance failed (result was not there anymore)
                }

                l_wrapper = l_docStoreSql.getRequestById(p_requestId.getRequestId(), p_mode, l_docstoreConn);
                if (l_wrapper.next() == true)
                {
                    // Read the values
                    
                    // Shared
                    Timestamp l_inserted      = null;
                    int       l_pathId        = 0;
                    String    l_fullPath      = null;
                    VirtualServer l_virtualServer = null;
                    
                    // Parsing phase
                    String    l_digest        = null;
                    OperationType  l_operationType = null;
                    // Parsing-phase loads keep parse result null, whereas refreshInstance uses
                    // NOT_PARSED_YET. getParsedFileName only checks for FAILURE, so both behave
                    // alike there.
                    ParseResult l_parseResult =  null;
                    int       l_owner         = NO_OWNER;
                    int       l_primaryIndex  = -1;
                    int       l_secondaryIndex  = -1;
                    // EVENT is only the initial value here. Both branches below overwrite it with
                    // whatever getSourceFromInt returns for column 7.
                    RequestSource l_source = RequestSource.EVENT; // Default in case source is NULL
                    
                    // The column layout differs by phase. Parsing rows carry owner and secondary
                    // index in columns 3 and 6. Indexing rows carry parse result and digest in
                    // columns 3 and 4 and have no secondary index column. Columns 1, 2, 7, 8 and 9
                    // mean the same in both.
                    if (ProcessingMode.PARSING.equals(p_mode) == true)
                    {
                        l_inserted      = l_wrapper.getTimestamp(1);
                        l_operationType = IndexingRequestManagerSql.getOperationTypeFromInt(l_wrapper.getInt(2));
                        l_owner         = l_wrapper.getInt(3);
                        l_pathId        = l_wrapper.getInt(4);
                        l_primaryIndex = l_wrapper.getInt(5);
                        l_secondaryIndex = l_wrapper.getInt(6);
                        l_source = IndexingRequestManagerSql.getSourceFromInt(l_wrapper.getInt(7));
                        l_fullPath      = l_wrapper.getString(8);
                        int l_virtualServerId = l_wrapper.getInt(9);
                        l_virtualServer = VirtualServerImpl.find(l_virtualServerId);
                    }
                    else
                    {
                        l_inserted      = l_wrapper.getTimestamp(1);
                        l_operationType = IndexingRequestManagerSql.getOperationTypeFromInt(l_wrapper.getInt(2));
                        l_parseResult   = IndexingRequestManagerSql.getResultFromInt(l_wrapper.getInt(3));
                        l_digest        = l_wrapper.getString(4);
                        l_pathId        = l_wrapper.getInt(5);
                        l_primaryIndex = l_wrapper.getInt(6);
                        l_source = IndexingRequestManagerSql.getSourceFromInt(l_wrapper.getInt(7));
                        l_fullPath      = l_wrapper.getString(8);
                        int l_virtualServerId = l_wrapper.getInt(9);
                        l_virtualServer = VirtualServerImpl.find(l_virtualServerId);
                    }
            
                    // See if we can tell if we should have a real path
                    if (StringUtils.isEmpty(l_fullPath) == true
                        ||
                        l_virtualServer == null)
                    {
                        // Fill this data in with some reasonable defaults
                        l_fullPath = NON_EXISTENT_PATH;
                        l_virtualServer = VirtualServer.getDefaultVirtualServer();
                    }
                    
                    // l_fullPath is passed as p_parsedFileName too, but the constructor does not
                    // store that argument. getParsedFileName derives the name from the request ID
                    // instead.
                    IndexingRequest l_request =  new IndexingRequest(p_requestId, l_fullPath, l_virtualServer, l_digest,
                            l_operationType, l_parseResult, p_mode, l_owner, l_pathId, l_fullPath, l_inserted, l_primaryIndex, l_secondaryIndex, l_source,
                            p_context);
                    return l_request;
                }
                else
                {
                    // No results for this operation could be found
                    return null;
                }
            }
            catch(BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_wrapper != null)
                {
                    l_wrapper.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }

    /**
     * Returns the ID of the request that was used to generate the parsed file with the given name.
     * 
     * @param p_fileName Name of the parsed file.
     * 
     * @return ID of the corresponding request. An invalid request ID is returned, if the parsed file's name is not valid.
     */
    public static int getRequestIdFromParsedFileName(String p_fileName)
    {
        // Parsed files are named by the decimal request ID. For example, "1234" gives 1234, while
        // "1234.txt", an empty string or a null name gives NON_EXISTENT_REQUEST (-1).
        int l_requestId = NON_EXISTENT_REQUEST;

        try
        {
            l_requestId = Integer.parseInt(p_fileName);
        }
        catch (NumberFormatException l_nfe)
        {
            l_requestId = NON_EXISTENT_REQUEST;
        }

        return l_requestId;
    }
    
    /**
     * Marks this instance as read only. Any later modifying call will fail with a
     * JetEngineException.
     */
    public void setReadOnly()
    {
        m_readOnly.set(true);
    }

    /*
     * The following method actually give all operations that can 
     * be executed onto this indexing request wrapper.
     */

    /** 
     * Locks this request for future updates. A worker can only work with requests that are locked
     * by him. Other workers can not modify this request as long that request is owned by another owner.
     * 
     * Precondition: current owner is NO_OWNER, current operation is in parsing mode
     */
    public void lockForOwner(int p_ownerId) throws JetEngineException, InstanceOutOfSyncException
    {
        // Assertions
        if (ProcessingMode.INDEXING.equals(getPhase()))
        {
            throw new JetEngineException("Request in indexing phase can not be locked" + getId().getRequestId());
        }
        // checkAccess runs before the in-memory owner test so that m_owner reflects the DB row,
        // refreshed under lock, rather than a stale cached value.
        checkAccess();
        if (m_owner != NO_OWNER)
        {
            throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
        }

        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

                // The owner update must hit exactly one row. Zero means the request vanished after
                // the refresh, and the caller gets InstanceOutOfSyncException instead of a silent
                // no-op.
                int l_upCount = l_docStoreSql.updateRequestOwner(getId().getRequestId(), p_ownerId, l_docstoreConn);
                if (l_upCount != 1)
                {
                    // Update request did not update exactly  one request - we need to ensure it was deleted since we did the 
                    // initial checks.
                    throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
                }

                // We have been locked - we can update ourselves
                m_owner = p_ownerId;
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }

    /**
     * Removes the lock from this request in order to let other workers work with it. This should mostly just be
     * called when things went wrong. 
     * 
     * Precondition: current owner is not NO_OWNER, operation is in parsing mode
     */
    public void resetOwner() throws JetEngineException, InstanceOutOfSyncException
    {
        // Assertions
        if (ProcessingMode.INDEXING.equals(getPhase()))
        {
            throw new JetEngineException("Request in indexing phase can not be unlocked" + getId().getRequestId());
        }
        checkAccess();
        // Unlocking an unowned request is treated as out of sync with the DB, not as a no-op.
        if (m_owner == NO_OWNER)
        {
            throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
        }

        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);

                int l_upCount = l_docStoreSql.clearRequestOwner(getId().getRequestId(), l_docstoreConn);
                if (l_upCount != 1)
                {
                    // Update request did not update exactly  one request - we need to ensure it was deleted since we did the 
                    // initial checks.
                    throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
                }

                // We have been unlocked - we can update ourselves
                m_owner = NO_OWNER;
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }

    /**
     * Moves the request from the parsing (staging) to the indexing phase in the given index, i.e. deletes the staging
     * request, and creates a new indexing request. If the staging request had a secondary index, this method will also
     * create/update an indexing request for this secondary index.
     * 
     * Precondition: Current owner is not 0
     * 
     * @param p_parseResult The result of the parsing operation
     * @param p_digest The digest that was created while parsing. May not be NULL in the case of an operation of type
     *  ADD_DOCUMENT.
     *  
     * @throws JetEngineException All phase assertion errors result in an engineexception as well as other general exceptions that
     * might occure during the operation
     * @throws InstanceOutOfSyncException If current owner does not match DB owner.
     */
    public void moveToIndexingPhase(ParseResult p_parseResult, String p_digest) throws JetEngineException, InstanceOutOfSyncException
    {
        // Null is rejected before any DB work because the result is written into the indexing row
        // and decides whether a parsed file exists.
        if (p_parseResult == null)
        {
            throw new JetEngineException("Parse result may not be null");
        }
        if (ProcessingMode.INDEXING.equals(getPhase()))
        {
            throw new JetEngineException("Request is already in indexing mode" + getId().getRequestId());
        }
        checkAccess();
        // Only an owning worker may move a staging request forward.
        if (m_owner == NO_OWNER)
        {
            throw new JetEngineException("Request must be locked prior to deleting it");
        }

        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
                
                IndexSlice l_primaryIndex = getPrimaryIndex();
     
                // The primary index always receives the parse result under this request's own ID,
                // so the parsed file named after that ID stays valid for the primary index without
                // being copied.
                l_docStoreSql.moveToIndexingPhase(getId().getRequestId(), m_pathId, getOperationType(), p_digest, p_parseResult, getInserted(), getSource(), l_primaryIndex, l_docstoreConn);

                IndexSlice l_secondaryIndex = getSecondaryIndex();
                if (l_secondaryIndex != null)
                {
                    if (l_secondaryIndex.acceptsNewIndexingRequests(getContext()) == false)
                    {
                        // We can't insert an indexing request into the secondary index.
                        // Instead we will fallback onto a insert request
                        
                        l_docStoreSql.insertParseRequest(IndexingRequestManager.getNextRequestId(), m_pathId, getOperationType(),                     
                                l_secondaryIndex, null, getSource(), l_docstoreConn);
                        // At the end the original staging request will be deleted.
                    }
                    else
                    {
                        // The copy takes a fresh request ID because parsed files are named after
                        // their request ID. The secondary index therefore needs its own file under
                        // the new name, and both files exist until each request is deleted.
                        int l_copiedRequestId = IndexingRequestManager.getNextRequestId();
                        
                        // We also need to copy the file had already been parsed - because we will need it in the secondary index as well
                        FileSystemEntry l_entry = FileSystem.findEntry(getVirtualServer(), getFullPath(), false, getContext());
                        // The parsed file is copied only when the entry still exists as a file and
                        // parsing succeeded. Otherwise the secondary indexing request is created
                        // without a parsed file.
                        if (l_entry != null && (l_entry instanceof FileSystemFile) == true)
                        {
                            // If we have a non-null file name here we copy the data over to the other index.
                            
                            if (ParseResult.SUCCESS.equals(p_parseResult) && StringUtils.isNotBlank(getParsedFileName()) == true)
                            {
                                // Copy the file to the new location

                                String l_parsedFilesLocation = SearchConfiguration.getInstance()
                                                                       .getParsedFilesLocation();
        
                                String l_source = ContentParserUtil.getParsedFilePath(l_parsedFilesLocation, getParsedFileName());
                                String l_target = ContentParserUtil.getParsedFilePath(l_parsedFilesLocation, String.valueOf(l_copiedRequestId));

                                // Files.copy throws if the target already exists. That IOException
                                // is wrapped as "File copying failed", and the staging row is not
                                // deleted in that case.
                                Files.copy(Paths.get(l_source), Paths.get(l_target));
                            }
                        }

                        // Create the parse result of the staging request
                        l_docStoreSql.moveToIndexingPhase(l_copiedRequestId, m_pathId, getOperationType(), p_digest, p_parseResult,
                                getInserted(), getSource(), l_secondaryIndex, l_docstoreConn);
                    }
                }

                // Now remove the original request in the parsing phase
                l_docStoreSql.delete(getId().getRequestId(), ProcessingMode.PARSING, l_docstoreConn);

                // Now we got removed ourselves from the DB (both, the instance in this JVM and DB)
                m_processingMode = ProcessingMode.INDEXING; // Move ourselves into indexing mode
                m_parseResult =  p_parseResult;
                // Indexing-phase rows are loaded with NO_OWNER, so resetting the owner here keeps
                // this instance consistent with what a fresh load would give.
                m_owner = NO_OWNER; // There in not owner in indexing mode
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            catch (IOException l_ioe)
            {
                JetEngineException l_ex = new JetEngineException("File copying failed");
                l_ex.initCause(l_ioe);
                throw l_ex;
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }

    /**
     * Replaces the operation of this request from an old operation to a new one. That 
     * change is executed without destroying the original instance of this wrapper. You will
     * not get a new instance of this class - that one will get updated with the new operation.
     * 
     * The method will be silent if the operation before has already change before. 
     * 
     * @param p_from The operation type this request should have currently.
     * @param p_to The operation type this request should be converted to.
     *  
     * @return True if the operation type was actually updated. False if the update was not necessary
     *  or did not update this instance.
     * @throws JetEngineException If an operation type is null or the request is not locked.
     */
    public boolean modifyOperation(OperationType p_from, OperationType p_to) throws JetEngineException, InstanceOutOfSyncException
    {
        if (p_from == null || p_to == null)
        {
            throw new JetEngineException("Operation type may not be null");
        }
        
        // A vanished request is reported as "not modified" instead of as an error, so callers can
        // treat a concurrent delete like an already-applied change.
        try
        {
            checkAccess();
        }
        catch (InstanceOutOfSyncException l_ose)
        {
            // This instance does no longer exists - just return false
            return false;
        }
        
        if (m_owner == NO_OWNER)
        {
            throw new JetEngineException("Request must be locked prior to deleting it");
        }

        // The change is skipped when the current type differs from p_from, which covers changes
        // already made by someone else. It is also skipped when from and to are equal, so no DB
        // write happens then.
        if (p_from.equals(m_operationType) == false || p_from.equals(p_to) == true)
        {
            // We don't know that type or we already have the new type
            return false;
        }

        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
                
                // Passing the ID through getRequestIdFromParsedFileName round-trips to the same
                // integer, so the DB call receives the plain request ID.
                l_docStoreSql.modifyOperation(getRequestIdFromParsedFileName(String.valueOf(getId().getRequestId())),
                                              p_from, p_to, l_docstoreConn);

                // We could properly update ourselves
                m_operationType = p_to;
                return true;
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }
    
    /**
     * Deletes this request from the DB together with its parsed file, if the parsing of this request did not fail.
     * 
     * Precondition: There is an owner, unless this request is in indexing mode
     * 
     */
    public void delete() throws JetEngineException, InstanceOutOfSyncException
    {
        checkAccess(); // checks read-only and expired
        
        // Staging requests must be owned before deletion. Indexing requests have no owner and may
        // be deleted directly.
        if (ProcessingMode.PARSING.equals(getPhase()) && m_owner == NO_OWNER)
        {
            // parsing phase with no owner is not a good idea
            throw new JetEngineException("Request must be locked prior to deleting it");
        }

        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
                // The row is deleted before the parsed file. A failed file delete is ignored,
                // which can leave an orphaned file but never a row pointing at a missing file.
                l_docStoreSql.delete(getRequestIdFromParsedFileName(String.valueOf(getId().getRequestId())), getPhase(), l_docstoreConn);
                
                // Delete the actual file stored in the parsing folder
                if (StringUtils.isNotBlank(getParsedFileName()) == true)
                {
                    String l_filePath = ContentParserUtil.getParsedFilePath(SearchConfiguration.getInstance().getParsedFilesLocation(), getParsedFileName());
                    
                    File l_file = new File(l_filePath);
                    if (l_file.exists() == true)
                    {
                        l_file.delete();
                    }
                }
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }
    
    public String getParsedFileName()
    {
        // Failed parses produce no file, so no name is returned and delete skips the file removal.
        if (ParseResult.FAILURE.equals(m_parseResult) == true)
        {
            return null;
        }
        
        return String.valueOf(getId().getRequestId());
    }
    
    
    /*
     * Other getter methods
     */
    public String getFullPath()
    {
        return m_fullPath;
    }

    public VirtualServer getVirtualServer()
    {
        return m_virtualServer;
    }

    public String getDigest()
    {
        return m_digest;
    }

    public IndexingRequestManager.ProcessingMode getPhase()
    {
        return m_processingMode;
    }

    public OperationType getOperationType()
    {
        return m_operationType;
    }

    public Timestamp getInserted()
    {
        return m_inserted;
    }

    public RequestSource getSource()
    {
        return m_source;
    }

    public IndexSlice getPrimaryIndex() throws BridelinException
    {
        IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
        return l_manager.getIndexes().getSliceById(m_primaryIndexId);
    }
    
    public IndexSlice getSecondaryIndex() throws BridelinException
    {
        // Secondary index IDs exist only on staging rows. Indexing rows leave m_secondaryIndexId
        // at -1, so asking in that phase is an error.
        if (ProcessingMode.INDEXING.equals(getPhase()))
        {
            throw new JetEngineException("Request in indexing phase does not have secondary index " + getId().getRequestId());
        }

        IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
        return l_manager.getIndexes().getSliceById(m_secondaryIndexId);
    }

    @Override
    public String toString()
    {
        StringBuilder l_builder = new StringBuilder();
        l_builder.append("[E:").append(FileSystemUtil.getBaseName(m_fullPath));
        l_builder.append(",VS:").append(m_virtualServer.getName());
        l_builder.append(",OP:").append(m_operationType).append("]");
        return l_builder.toString();
    }

    public IndexingRequestId getId()
    {
        return m_requestId;
    }

    /*
     * A few implementations for abstract methods residing on context holder.
     */
    
    @Override
    protected void refreshInstance(boolean p_withLock) throws JetEngineException
    {
        JDBCConnection l_docstoreConn = null;
        JDBCResultSetWrapper l_wrapper = null;
        try
        {
            try
            {
                l_docstoreConn = getDocstoreConnection(m_requestId, getContext());
                IndexingRequestManagerSql l_docStoreSql = (IndexingRequestManagerSql) l_docstoreConn.sqlClassLookup(SQL_HANDLER);
                
                int l_requestId = getRequestIdFromParsedFileName(String.valueOf(getId().getRequestId()));
                // With p_withLock the row is locked first. A failed lock means the row is gone and
                // raises InstanceOutOfSyncException.
                if(p_withLock && l_docStoreSql.lockRequest(l_requestId, getPhase(), l_docstoreConn) == false)
                {
                    // Can not lock object to get it in refreshable state - so probably it has been removed
                    throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
                }
                
                l_wrapper = l_docStoreSql.getRequestById(getRequestIdFromParsedFileName(String.valueOf(getId().getRequestId())), getPhase(), l_docstoreConn);
                if (l_wrapper.next() == true)
                {
                    // Read the values
                    Timestamp l_inserted      = null;
                    int       l_pathId        = 0;
                    String    l_fullPath      = null;
                    VirtualServer l_virtualServer = null;
                    String    l_digest        = null;
                    OperationType l_operationType = null;
                    // Indexing rows overwrite this from column 3. Parsing rows keep
                    // NOT_PARSED_YET.
                    ParseResult l_parseResult =  ParseResult.NOT_PARSED_YET;
                    RequestSource l_source = null;
                    int       l_owner         = NO_OWNER;
                    int       l_primaryIndex  = -1;
                    int       l_secondaryIndex  = -1;
                    
                    if (ProcessingMode.PARSING.equals(getPhase()) == true)
                    {
                        l_inserted      = l_wrapper.getTimestamp(1);
                        l_operationType = IndexingRequestManagerSql.getOperationTypeFromInt(l_wrapper.getInt(2));
                        l_owner         = l_wrapper.getInt(3);

                        // Sanity check upfront
                        if (m_owner != l_owner)
                        {
                            // We already may have been deleted
                            throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
                        }
                        l_pathId        = l_wrapper.getInt(4);
                        l_primaryIndex = l_wrapper.getInt(5);
                        l_secondaryIndex = l_wrapper.getInt(6);
                        l_source = IndexingRequestManagerSql.getSourceFromInt(l_wrapper.getInt(7));
                        l_fullPath      = l_wrapper.getString(8);
                        int l_virtualServerId = l_wrapper.getInt(9);
                        l_virtualServer = VirtualServerImpl.find(l_virtualServerId);
                    }
                    else
                    {
                        l_inserted      = l_wrapper.getTimestamp(1);
                        l_operationType = IndexingRequestManagerSql.getOperationTypeFromInt(l_wrapper.getInt(2));
                        l_parseResult   = IndexingRequestManagerSql.getResultFromInt(l_wrapper.getInt(3));
                        l_digest        = l_wrapper.getString(4);
                        l_pathId        = l_wrapper.getInt(5);
                        l_primaryIndex = l_wrapper.getInt(6);
                        l_source = IndexingRequestManagerSql.getSourceFromInt(l_wrapper.getInt(7));
                        l_fullPath      = l_wrapper.getString(8);
                        int l_virtualServerId = l_wrapper.getInt(9);
                        l_virtualServer = VirtualServerImpl.find(l_virtualServerId);
                    }

                    // See if we can tell if we should have a real path
                    if (StringUtils.isEmpty(l_fullPath) == true
                        ||
                        l_virtualServer == null)
                    {
                        // Fill this data in with some reasonable defaults
                        l_fullPath = NON_EXISTENT_PATH;
                        l_virtualServer = VirtualServer.getDefaultVirtualServer();
                    }
                    
                    // ok - we can read all data no matter what's the phase
                    m_inserted = l_inserted;
                    m_pathId = l_pathId;
                    m_fullPath = l_fullPath;
                    m_virtualServer = l_virtualServer;
                    m_digest = l_digest;
                    m_operationType = l_operationType;
                    m_parseResult = l_parseResult;
                    m_owner = l_owner;
                    m_primaryIndexId = l_primaryIndex;
                    m_secondaryIndexId = l_secondaryIndex;
                    m_source = l_source;
                }
                else
                {
                    // We were expired
                    throw new InstanceOutOfSyncException(getInstanceIdForTransactionSafeness(), getContext());
                }
            }
            catch (JetEngineException l_ex)
            {
                throw l_ex;
            }
            catch (BridelinException l_ex)
            {
                throw new JetEngineException(l_ex);
            }
            finally
            {
                if (l_wrapper != null)
                {
                    l_wrapper.close();
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new JetEngineException(l_ie);
        }
    }

    /*
     * Private
     */
    private IndexingRequest(IndexingRequestId p_id, String p_fullPath, VirtualServer p_vs, String p_digest, OperationType p_operationType,
            ParseResult p_parseResult, ProcessingMode p_processingMode, int p_owner, int p_pathId, String p_parsedFileName, Timestamp p_inserted,
            int p_primaryIndexId, int p_secondarIndexId, RequestSource p_source, Context p_context)
            throws JetEngineException
    {
        // The ContextHolder instance ID is the decimal request ID, the same key loadRequest uses
        // to find cached instances.
        super(String.valueOf(p_id.getRequestId()), p_context);

        m_requestId     = p_id;
        m_fullPath      = p_fullPath;
        m_virtualServer = p_vs;
        m_digest        = p_digest;
        m_operationType = p_operationType;
        m_parseResult   = p_parseResult;
        m_processingMode = p_processingMode;
        m_owner         = p_owner;
        m_pathId        = p_pathId;
        m_inserted      = p_inserted; 
        m_primaryIndexId = p_primaryIndexId;
        m_secondaryIndexId = p_secondarIndexId;
        m_source = p_source;
    }

    private IndexingRequestId m_requestId;
    private int       m_pathId;
    private String    m_fullPath;
    private VirtualServer m_virtualServer;

    // Parsing phase
    private String    m_digest;
    private OperationType  m_operationType;
    private ParseResult m_parseResult;
    private ProcessingMode  m_processingMode;
    private RequestSource m_source;
    private int       m_primaryIndexId;
    private int       m_secondaryIndexId;
    private int       m_owner;

    // Some fields that we only use on the instance retrieved from DB
    private Timestamp m_inserted = null;

    // Set once this instance has been made read only
    private AtomicBoolean m_readOnly = new AtomicBoolean(false);

    private void checkAccess() throws JetEngineException
    {
        // Read-only is checked before the refresh so that read-only instances never take a DB
        // lock.
        if (m_readOnly.get() == true)
        {
            throw new JetEngineException("Can not modify read only instance");
        }
        // Every mutator goes through here, so it works on DB state that has been locked and
        // re-read, and gets InstanceOutOfSyncException if the row vanished.
        ensureLockedAndRefreshed();
    }

    private static JDBCConnection getDocstoreConnection(IndexingRequestId p_requestId, Context p_context) throws BridelinException
    {
        // Requests live in their docstore's database. The context must be a ContextImpl or this
        // cast throws ClassCastException.
        return ((ContextImpl)p_context).getDBConnection(p_requestId.getDocstore().getName());
    }

    /**
     * SQL implementations are looked up under the manager's class name, so every operation here
     * uses the same handler as IndexingRequestManager.
     */
    private static final String SQL_HANDLER = IndexingRequestManager.class.getName();

    static
    {
        // Registers this file's revision string with ClassVersionCache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingRequest.java#6 $");
    }
}
