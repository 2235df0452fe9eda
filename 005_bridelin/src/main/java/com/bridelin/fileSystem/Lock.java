package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationException;
import com.bridelin.fileSystem.batchedProcessing.ContextFreeLockFailedException;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.fileSystem.batchedProcessing.TreeChangedDuringOperationException;
import com.bridelin.fileSystem.sql.LockSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.OperationTerminatedOnRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.RecursiveLockException;
import com.bridelin.storageServer.api.RecursiveUnlockPermissionDeniedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.UnlockPermissionDeniedException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a class to represent a Lock object. For each lock on a specific file or directory, there will be an instance of this class.<br><br>
 *
 * The Lock class is typically not instanced directly, but is generally created and referenced only by other objects.
 */
public class Lock implements LockEntry
{
    /**
     * This method will return the id of the lock. The lock may be referenced using this id at a future time,
     * using the lock token returned by {@link com.bridelin.storageServer.api.Parameters#getLockToken Parameters.getLockToken()}.
     * @return the id of the lock
     */
    public String getID(){
        return new StringBuffer(Parameters.getLockToken()).append(m_lockSchemaName).append(":").append(m_lockID).toString();
    }
    
    /**
     * For internal use only. This method is not supported via the API.
     * @return the lock id. This is only unique on a specific docstore database.
     */
    public int getLockID(){
        return m_lockID;
    }

    /**
     * This method will return principal id of the user who created this lock.
     * @return the principal id of the user who created this lock.
     */
    public String getLockOwnerPrincipalID() throws StorageServerException { 
        try{
            return PrincipalIDCache.getPrincipalID(m_lockSchemaName, m_lockOwnerPrincipalID, m_context).getPrincipalID();
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:30", l_ie, m_context);
        }
    }

    public boolean isCurrentUserLockOwner(Context p_context) throws StorageServerException {
        // Owner IDs are compared as strings after the internal ID has been resolved through the
        // principal cache.
        return (getLockOwnerPrincipalID().equals(p_context.getContextUser().getPrincipalID()));
    }

    /**
     * This method will return the date when this lock was created.
     * @return the date when this lock was created.
     */
    public Date getCreationDate(){
        return m_creationDate;
    }


    /**
     * This method will return the time when this lock was created.
     * @return the time when this lock was created.
     */
    public Timestamp getCreationTimestamp(){
        return new Timestamp(m_creationDate.getTime());
    }

    /**
     * This method will return the type of this lock, exclusive (1) or shared (2).
     * @return the type of this lock, exclusive (1) or shared (2).
     */
    public int getType(){
        return m_type;
    }

    /**
     * This method will return the date when this lock expires.
     * @return the date when this lock expires.
     */
    public Date getExpirationDate(){
        return m_expirationDate;
    }


    /**
     * This method will return the value set in the owner field when creating this lock via webdav.
     * @return the value set in the owner field when creating this lock via webdav.
     */
    public String getWebdavLockOwner(){
        return m_webdavOwner;
    }

    /**
     * This method will return the depth setting for this lock.
     * @return the depth setting for this lock.
     */
    public int getDepth(){
        return m_depth;
    }

    public String getLockSchemaName(){
        return m_lockSchemaName;
    }

    public boolean isWorkingResourceLock(){
        return m_working;
    }

// ================================================================================

    /**
     * This method will confirm that the current user can unlock all the entries locked by this lock.
     * Each entry must be permissionable by the user, or writeable by the user if the user is the lock owner.
     * Otherwise, an exception is thrown.
     * @param p_context the request context
     * @param p_unlockingEntry is the Directory on which the lock is being deleted
     * @exception RecursiveUnlockPermissionDeniedException if a contained entry may not be unlocked by the user
     * @exception UnlockPermissionDeniedException if p_unlockingEntry may not be unlocked by the user
     * @exception StorageServerException if an underlying BridelinException occurs.
     */
    public void confirmAllEntriesUnlockable(Context p_context, DirectoryEntry p_unlockingEntry) throws RecursiveUnlockPermissionDeniedException, UnlockPermissionDeniedException, StorageServerException{
        try{
            boolean l_isUserLockOwner = isCurrentUserLockOwner(p_context);

            Vector l_lockedFiles = getLockedFiles();
            for(int i=0; i<l_lockedFiles.size(); i++){
                int l_thisFileID = ((Integer)l_lockedFiles.elementAt(i)).intValue();
                FileSystemEntry l_entry = DirectoryEntry.find(m_lockSchemaName, l_thisFileID, (ContextImpl)p_context);

                // Removing the lock requires permission rights on each entry, or write rights when
                // the current user is the lock owner.
                if (!p_context.isEntryPermissionable(l_entry) && !(p_context.isEntryWriteable(l_entry) && l_isUserLockOwner)){
                    //the lock cannot be removed from this entry by the current user
                    if(l_thisFileID == p_unlockingEntry.getID()){
                        throw new UnlockPermissionDeniedException(l_entry.getVirtualServer(), l_entry.getName(), p_context);
                    }else{
                        throw new RecursiveUnlockPermissionDeniedException(l_entry.getVirtualServer(), l_entry.getName(), p_context);
                    }
                }
            }
        }catch(RecursiveUnlockPermissionDeniedException l_rupde){
            throw l_rupde;
        }catch(UnlockPermissionDeniedException l_upde){
            throw l_upde;
        }catch(StorageServerException l_sse){
            throw l_sse;
        }catch(BridelinException l_xe){
            throw new StorageServerException("Lock:135", l_xe, p_context);
        }
    }

    /**
     * Attempt to acquire the safety lock on one or more entries from a separate transaction,
     * and handles all the ways that it may potentially be unsuccessful.
     * Also renews the safety lock in the separate transaction.
     * @param p_entryName name of a directory in the entry tree which is the target of the operation, root of the tree on which a lock should be applied 
     * @param p_virtualServer virtual server on which the operation is to be performed
     * @param p_operationLockID ID of the WebDAV lock files are locked with
     * @param p_webdavOwner WebDAV lock owner used by the client
     * @param p_timeout amount of time to lock the entries, in seconds
     * @param p_user user the lock is created for
     * @param p_prop properties lock files are locked with
     * @param p_contextConfigData data concerning the context
     * @param p_taskAgent task information about the batched operation, or null.
     * @throws com.bridelin.common.api.BridelinException, subclass TreeChangedDuringOperationException if the target
     * directory does not exist or is moved during this operation
     * @throws ContextFreeLockFailedException if acquiring the safety lock failed due to
     * a file being already locked
     * @throws BatchedOperationException if any other exception was thrown while
     * trying to acquire the safety lock
     */
    public static void bigInfinityLock(String p_entryName, VirtualServer p_virtualServer, 
        int p_operationLockID, String p_webdavOwner, int p_timeout, UserBase p_user, Properties p_prop, 
        ContextConfigData p_contextConfigData, ServerTaskAgent p_taskAgent) 
        throws BridelinException, TreeChangedDuringOperationException, ContextFreeLockFailedException, 
        BatchedOperationException {

        Context l_context = null;
        try {
            l_context = ContextFactory.create(p_user, p_prop);
            ((ContextImpl)l_context).useMultitransactionAgent(p_taskAgent);
            FileSystemEntry l_entry = FileSystem.findEntry(p_virtualServer, p_entryName, true, l_context);
            if(!(l_entry instanceof Directory)){
                // tree changed during operation
                throw new TreeChangedDuringOperationException(CreateLockDetailOperation.class.getName(), new long[]{0L});
            }
            try{
                // the lock header is created here, the lock details by the CreateLockDetailOperation batched process
                String l_lockSchemaName = ((Directory)l_entry).getDocstoreName();
                JDBCConnection l_dbcon = ((ContextImpl)l_context).getDBConnection(l_lockSchemaName);
                LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup(Lock.class.getName());
                Timestamp l_rightNow = ServletUtil.getGMT();
                // the timeout is calculated here, and the value is checked inside CreateLockDetailOperation.doOneBatchPreparation()
                Timestamp l_timeout = new Timestamp(l_rightNow.getTime() + p_timeout*1000L + Parameters.getLockRefreshLatencySeconds()*1000L);
                int l_prinID = PrincipalIDCache.getInternalPrincipalID(l_lockSchemaName, l_context.getContextUser(), l_context);
                createLockHeader(l_prinID, 1/*lockTypeExclusive*/, p_webdavOwner, (Directory)l_entry, p_operationLockID, 0, l_rightNow, l_timeout, l_dbcon, l_lockSql);
                // The header is committed in its own transaction before the batched run starts, so
                // each later batch, which commits on its own, can find the lock header and renew
                // it.
                l_context.commitContext();
                // The entry found in the committed context is dropped; each batch looks the root
                // up again in its own context.
                l_entry = null;
                CreateLockDetailOperation l_operation = new CreateLockDetailOperation(p_entryName, p_virtualServer, p_operationLockID, 1/*lockTypeExclusive*/, 
                    l_prinID, l_lockSchemaName, true, p_webdavOwner, p_timeout, l_lockSql);
                BatchedOperationConfig l_operationConfig = new BatchedOperationConfig(l_operation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT, BatchedFileSystemOperator.TargetEntryType.FOLDERS_ONLY);
                List<BatchedOperationConfig> l_singleOperationList = new ArrayList<BatchedOperationConfig>();
                l_singleOperationList.add(l_operationConfig);
                BatchedFileSystemOperator l_lockOperator = new BatchedFileSystemOperator(l_singleOperationList, p_entryName, p_virtualServer, 
                    p_user, p_prop, p_contextConfigData, BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 0, p_taskAgent);
                OperationResult l_lockResult = l_lockOperator.doOperation();
                if(!l_lockResult.isSuccess()){
                    String l_operationName = l_operation.getClass().getName();
                    switch(l_lockResult.getResultType()){
                        case CHANGED_TREE_WHILE_OPERATING:
                            throw new TreeChangedDuringOperationException(l_operationName, 
                                l_lockResult.getArrayOfCommittedObjectsDuringOperations());
                        case KILLED_BY_ADMINISTRATOR:
                            throw new OperationTerminatedOnRequestException("Safety lock creation terminated by administrator", l_context);
                        case OPERATION_FAILURE:
                            throw new ContextFreeLockFailedException(l_lockResult.getArrayOfCommittedObjectsDuringOperations(), l_lockResult.getPathOfFailedEntry(), l_lockResult.getExceptionThrown());
                        default:
                            throw new BatchedOperationException(l_operationName, l_lockResult.getPathOfFailedEntry(), l_lockResult.getResultType(), l_lockResult.getExceptionThrown(), l_lockResult.getArrayOfCommittedObjectsDuringOperations());
                    }
                }
            }catch(InternalException l_ie){
                // The underlying InternalException is not passed on; only the code "Lock:222"
                // reaches the caller.
                throw new StorageServerContextFreeException("Lock:222");
            }
        }finally{
            // Whatever was not committed is rolled back on every exit path, including after the
            // header commit, where only the lock header has been committed.
            if (l_context != null)
                l_context.rollbackContext();
        }
    }

    /**
     * Deletes a lock without locking any database rows first.
     * Fails if the transaction already contains changes.
     * @param p_lockID ID of the lock
     * @param p_schemaName schema name of lock partition to perform the operation on
     * @param p_context context to perform the operation in
     * @throws BridelinException if anything goes wrong with the operation or the context
     */
    public static void deleteLockWithoutDbLocking(int p_lockID, String p_schemaName, Context p_context) throws BridelinException {
        // This delete takes no row locks, so it is refused inside a transaction that already holds
        // changes, which would otherwise be committed together with it.
        if(((ContextImpl)p_context).isDirty()){
            throw new InternalException("Some changes were applied in the transaction before unsafe unlock");
        }
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_schemaName);
        LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
        l_lockSql.deleteLock(l_dbcon, p_lockID);
    }

    //returns a Hashtable with all non-expired locks on a file.
    protected static Hashtable getLocksOnFile(DirectoryEntry p_dirEnt) throws StorageServerException {
        try{
            String l_lockSchemaName = p_dirEnt.getDocstoreName();
            JDBCConnection l_dbcon = ((ContextImpl)p_dirEnt.getContext()).getDBConnection(l_lockSchemaName);
            LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
            JDBCResultSetWrapper l_rset = null;
            Hashtable l_locks = new Hashtable();

            Timestamp l_rightNow = ServletUtil.getGMT();

            try{
                l_rset = l_lockSql.getLocksOnFile(l_dbcon, p_dirEnt.getID());
                while(l_rset.next()){
                    // Expired locks stay in the database but are skipped here, so callers never
                    // see them; a lock whose expiry equals now is still returned.
                    if (l_rightNow.after(l_rset.getTimestamp(5)))
                        continue;
                    String l_type = l_rset.getString(4);
                    String l_depth = l_rset.getString(7);
                    int l_depthInt = WebdavUtil.getDepthCode(l_depth);
                    int l_typeInt;
                    // Only the exact string "SHARED" yields type 2; every other value, including
                    // an unknown one, counts as exclusive.
                    if (l_type.equals("SHARED")){
                        l_typeInt = 2; //shared
                    }else{
                        //any other type is treated as exclusive
                        l_typeInt = 1;
                    }
                    String l_webdavLockOwner = l_rset.getString(6);
                    if (l_webdavLockOwner == null)
                        l_webdavLockOwner = "";

                    Lock l_lock = new Lock(p_dirEnt.getContext(), l_rset.getInt(1), l_rset.getInt(2), l_rset.getTimestamp(3), l_typeInt, l_rset.getTimestamp(5), l_webdavLockOwner, l_depthInt, l_lockSchemaName, l_rset.getString(8));
                    // The key is the full token from getID(), which includes the schema name, so
                    // lock IDs from different docstores cannot collide in this table.
                    l_locks.put(l_lock.getID(), l_lock);
                }
            }finally{
                if (l_rset != null) l_rset.close();
            }
            return l_locks;
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:10", l_ie, p_dirEnt.getContext());
        }
    }

    //This will return a new lock created from the passed in information.
    protected static Lock create(DirectoryEntry p_dirEnt, int p_lockOwnerPrincipalID, int p_lockType, String p_webdavOwner, int p_depth, int p_timeout) throws StorageServerException, EntryLockedException, RecursiveLockException, EntryWriteException, EntryConditionsException, InvalidRequestException {
        // Files and null resources have no children, so their depth is forced to 0 whatever the
        // caller asked for.
        if ((p_dirEnt instanceof File) || (p_dirEnt instanceof NullResource))
            p_depth = 0;

        // This ensures that only one process creates locks on the file at a time.
        p_dirEnt.lockDBRow(1);

        Context l_context = p_dirEnt.getContext();

        // This ensures that if nothing has been done so far, the operation type is now set to creating a lock.
        ((ContextImpl)l_context).setOperationTypeIfNotSet(4);

        try{
            String l_lockSchemaName = p_dirEnt.getDocstoreName();
            JDBCConnection l_dbcon = ((ContextImpl)l_context).getDBConnection(l_lockSchemaName);
            LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");

            Timestamp l_rightNow = ServletUtil.getGMT();
            Timestamp l_timeout = new Timestamp(l_rightNow.getTime() + p_timeout*1000L + Parameters.getLockRefreshLatencySeconds()*1000L);

            // The new lock ID comes from the "xyf_locks" sequence; the ID is unique only within
            // its docstore, which is why getID() adds the schema name.
            int l_lockID = SequenceGenerator.getNextval("xyf_locks");

            createLockHeader(p_lockOwnerPrincipalID, p_lockType, p_webdavOwner, p_dirEnt, l_lockID, p_depth, l_rightNow, l_timeout, l_dbcon, l_lockSql);
            // The detail rows are written after the header, inside the same transaction, so a
            // failure in the recursive check rolls both back together.
            createLockDetail(p_dirEnt, l_lockID, p_lockType, p_lockOwnerPrincipalID, p_depth, true, p_webdavOwner, p_timeout, l_dbcon, l_lockSql, l_context);

            String l_working = null;
            if (p_dirEnt.isWorkingResource()){
                l_working = "WORKING";
            }

            return(new Lock(p_dirEnt.getContext(), l_lockID, p_lockOwnerPrincipalID, l_rightNow, p_lockType, l_timeout, p_webdavOwner, p_depth, l_lockSchemaName, l_working));
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:20", l_ie, l_context);
        }
    }

    //This method assumes that you've already checked the user rights for this lock.
    protected void delete() throws StorageServerException, InvalidRequestException, EntryConditionsException, EntryWriteException, VersionException {
        try{
            JDBCConnection l_dbcon = m_context.getDBConnection(m_lockSchemaName);
            LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");

            //need to lock and mark ALL entries with this lock in the hierarchy.
            Enumeration l_enum = m_context.getDirectoryEntryEnumerationFromCache(true);
            while(l_enum.hasMoreElements()){
                DirectoryEntry l_cacheEnt = (DirectoryEntry)l_enum.nextElement();
                Hashtable l_locks = l_cacheEnt.internalGetLocks();
                if(l_locks != null && l_locks.containsKey(this.getID())){
                    l_cacheEnt.lockAndMarkForChange(); //mark it for commit
                }
            }

            l_lockSql.deleteLock(l_dbcon, m_lockID);

            m_context.removeLockFromRequest(getID());

            // The second pass walks the cache with a different flag and removes the token from
            // every entry's in-memory lock table, not only the entries marked above.
            l_enum = m_context.getDirectoryEntryEnumerationFromCache(false);
            while(l_enum.hasMoreElements()){
                ((DirectoryEntry)l_enum.nextElement()).internalRemoveLock(getID());
            }
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:30", l_ie, m_context);
        }
    }

    //This method assumes that you've already checked the user rights for this lock.
    protected static void removeNodeFromLock(Lock p_lock, DirectoryEntry p_dirent) throws StorageServerException, InvalidRequestException, VersionException, EntryConditionsException {
        int l_fileID = p_dirent.getID();
        Vector l_lockedFiles = p_lock.getLockedFiles();
        try{
            if (l_lockedFiles.contains(l_fileID)){
                // Removing the last locked node deletes the whole lock, header included, instead
                // of leaving a header with no details.
                if (l_lockedFiles.size() == 1){
                    p_lock.delete();
                }else{
                    // removeElement is given a boxed Integer, so it removes by value and not by
                    // index.
                    l_lockedFiles.removeElement(l_fileID);

                    JDBCConnection l_dbcon = p_lock.m_context.getDBConnection(p_lock.m_lockSchemaName);
                    LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
                    l_lockSql.removeNodeFromLock(l_dbcon, l_fileID);
                }
            }
        }catch(BridelinException l_xe){
            throw new StorageServerException("Lock:40", l_xe, p_lock.m_context);
        }
    }

    //This method assumes that you've already checked the user rights for this lock.
    protected static void addNodeToLock(Lock p_lock, DirectoryEntry p_dirent) throws StorageServerException, EntryConditionsException, EntryWriteException, EntryLockedException, InvalidRequestException {
        int l_fileID = p_dirent.getID();
        Vector l_lockedFiles = p_lock.getLockedFiles();
        // A node already covered by this lock is ignored, so adding it twice writes no duplicate
        // detail row.
        if (!l_lockedFiles.contains(l_fileID)){
            try{
                // The cached list is updated before the database insert; if the insert throws, the
                // cached list still holds the new ID.
                l_lockedFiles.addElement(l_fileID);
                JDBCConnection l_dbcon = p_lock.m_context.getDBConnection(p_lock.m_lockSchemaName);
                LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
                l_lockSql.createLockDetail(l_dbcon, l_fileID, p_lock.getLockID());
            }catch(InternalException l_ie){
                throw new StorageServerException("Lock:50", l_ie, p_lock.m_context);
            }
        }
    }

    //This method assumes that you've already checked the user rights for this lock.
    protected void refreshLock(int p_timeout) throws StorageServerException, InvalidRequestException {
        Timestamp l_rightNow = ServletUtil.getGMT();
        Timestamp l_timeout = new Timestamp(l_rightNow.getTime() + p_timeout*1000L + Parameters.getLockRefreshLatencySeconds()*1000L);
        JDBCConnection l_dbcon = m_context.getDBConnection(m_lockSchemaName);

        try{
            LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
            l_lockSql.refreshLock(l_dbcon, l_timeout, m_lockID);
            // The in-memory expiry is updated only after the database update has succeeded.
            m_expirationDate = l_timeout;
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:60", l_ie, m_context);
        }
    }

// ================================================================================

    private Lock(Context p_context, int p_lockID, int p_lockOwnerPrincipalID, Date p_creationDate, int p_type, Date p_expirationDate, String p_webdavOwner, int p_depth, String p_lockSchemaName, String p_lockTarget){
        m_lockID = p_lockID;
        m_lockOwnerPrincipalID = p_lockOwnerPrincipalID;
        m_creationDate = p_creationDate;
        m_type = p_type;
        m_expirationDate = p_expirationDate;
        m_webdavOwner = p_webdavOwner;
        m_lockedFiles = null;
        m_depth = p_depth;
        m_context = (ContextImpl)p_context;
        m_lockSchemaName = p_lockSchemaName;
        if (p_lockTarget != null && p_lockTarget.equals("WORKING")){
            m_working = true;
        }else{
            m_working = false;
        }
    }

    /**
     * Instances may only be built through the full constructor; this one always throws.
     */
    private Lock() throws InternalException {
        throw new InternalException("Lock:70");
    }

    private static void createLockHeader(int p_lockingUser, int p_lockType, String p_webdavOwner, DirectoryEntry p_dirEnt, int p_lockID, int p_depth, Timestamp p_rightNow, Timestamp p_expires, JDBCConnection p_dbcon, LockSql p_lockSql) throws InternalException {
        String l_lockType = "EXCLUSIVE";
        if (p_lockType == 2){
            l_lockType = "SHARED";
        }

        String l_depth = "INFINITY";
        // Only depth 0 is stored as "0"; every other depth code is stored as "INFINITY".
        if (p_depth == 0){
            l_depth = "0";
        }

        //working resources get their lock target marked
        String l_working = null;
        if(p_dirEnt.isWorkingResource()){
            l_working = "WORKING";
        }
        p_lockSql.createLockHeader(p_dbcon, p_lockID, p_lockingUser, p_rightNow, l_lockType, p_expires, p_webdavOwner, l_depth, l_working);
    }

    private static void createLockDetail(DirectoryEntry p_dirEnt, int p_lockID, int p_lockType, int p_lockOwnerPrincipalID, int p_depth, boolean p_topLevel, String p_webdavOwner, long p_timeOut, JDBCConnection p_dbcon, LockSql p_lockSql, Context p_context) throws StorageServerException, EntryLockedException, RecursiveLockException, EntryWriteException, EntryConditionsException, InvalidRequestException {
        //if it is a big operation lock, and user has delete or admin rights, it should proceed
        boolean l_bigOperationWithDeleteOrAdminRights = false;
        // A safety lock, marked by a WebDAV owner starting with "bigoper::", may also be placed by
        // a user who can delete or manage permissions on the entry, even without write access.
        if(p_webdavOwner != null && p_webdavOwner.startsWith("bigoper::") &&
            (((ContextImpl)p_context).isEntryDeleteable(p_dirEnt) || ((ContextImpl)p_context).isEntryPermissionable(p_dirEnt))){
                l_bigOperationWithDeleteOrAdminRights = true;
        }
        if(!((ContextImpl)p_context).isEntryWriteable(p_dirEnt) && !l_bigOperationWithDeleteOrAdminRights){
            throw new EntryWriteException(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_context);
        }
        if(!((ContextImpl)p_context).areConditionsValid(p_dirEnt)){
            throw new EntryConditionsException(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_context);
        }

        // An existing exclusive lock blocks any new lock, and a new exclusive lock is blocked by
        // any existing lock; only shared on shared is allowed.
        if (p_dirEnt.hasExistingLocks()){
            if (p_dirEnt.getTypeOfLock() == 1){
                throwSpecificEntryLockedException(p_dirEnt, p_context);
            }else if(p_lockType == 1){
                throwSpecificEntryLockedException(p_dirEnt, p_context);
            }
        }

        // Only depth code 2 recurses; the existing-lock check above has already rejected this
        // entry before its children are visited.
        if(p_depth == 2 && p_dirEnt instanceof Directory){
            Enumeration l_kids = ((Directory)p_dirEnt).internalGetFileSystemEntries(true, true).elements();
            RecursiveLockException l_internalRle = null;

            while(l_kids.hasMoreElements()){
                DirectoryEntry l_kid = (DirectoryEntry)l_kids.nextElement();
                try{
                    createLockDetail(l_kid, p_lockID, p_lockType, p_lockOwnerPrincipalID, p_depth, false, p_webdavOwner, p_timeOut, p_dbcon, p_lockSql, p_context);
                }catch(RecursiveLockException l_rle){
                    if(l_internalRle == null){
                        l_internalRle = l_rle;
                    }else{
                        ((ContextImpl)p_context).popException();
                        try{
                            l_internalRle.addNewException(l_rle);
                        }catch(BridelinException l_xe){
                            throw new StorageServerException("Lock:471", l_xe, p_context);
                        }
                    }
                }catch(EntryLockedException l_ole){
                    ((ContextImpl)p_context).popException();
                    if(l_internalRle == null){
                        l_internalRle = new RecursiveLockException(p_context);
                    }
                    try{
                        l_internalRle.addNewException(l_ole);
                    }catch(BridelinException l_xe){
                        throw new StorageServerException("Lock:471", l_xe, p_context);
                    }
                }
            }

            if(l_internalRle != null){
                throw l_internalRle;
            }
        }

        try{
            // This entry's detail row is written only after all children succeeded; if any child
            // failed, the exception above is thrown before this point.
            p_lockSql.createLockDetail(p_dbcon, p_dirEnt.getID(), p_lockID);
        }catch(InternalException l_ie){
            throw new StorageServerException("Lock:80", l_ie, p_context);
        }

        p_dirEnt.notifyLockCreated();
    }

    /**
     * Throw an EntryLockedException, or a more specific one if the entry is locked by the current user.
     * @param p_context request context
     * @param p_dirEnt tested entry
     * @throws EntryLockedByCurrentUserException if p_dirEnt is locked with a single lock owned by the user in p_context
     * @throws EntryLockedByLargeOperationException if p_dirEnt is locked with a single safety lock owned by the user in p_context
     */
    private static void throwSpecificEntryLockedException(DirectoryEntry p_dirEnt, Context p_context) throws EntryLockedException, EntryLockedByCurrentUserException, EntryLockedByLargeOperationException{
        try{
            LockEntry[] l_lockArray = p_dirEnt.getLocks();
            // The more specific exceptions apply only when the entry has exactly one lock and the
            // current user owns it; otherwise a plain EntryLockedException is thrown.
            if(l_lockArray != null && l_lockArray.length == 1 && l_lockArray[0].getLockOwnerPrincipalID() != null && l_lockArray[0].getLockOwnerPrincipalID().equals(p_context.getContextUser().getPrincipalID())){
                if(l_lockArray[0].getWebdavLockOwner() != null && l_lockArray[0].getWebdavLockOwner().startsWith("bigoper::")){
                    throw new EntryLockedByLargeOperationException(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_context);
                }
                throw new EntryLockedByCurrentUserException(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_context);
            }
        }catch(EntryLockedException l_ele){
            // rethrow lock specific exceptions, that were thrown above
            throw l_ele;
        }catch(BridelinException l_xe){
            // if something went wrong, just log the exception and continue
            XSSLog.log(1, "Lock:678", "Lookup for specific lock exception failed with " + l_xe.getClass() + "; " + l_xe.getMessage());
            if(XSSLog.m_bFileSysEntryTrace){
                XSSLog.log(17, "Lock:680", "Lookup for specific lock exception failed with " + l_xe.getStackTraceAsString());
            }
        }
        throw new EntryLockedException(p_dirEnt.getVirtualServer(), p_dirEnt.getName(), p_context);
    }
    
    private Vector getLockedFiles() throws StorageServerException {
        // The list of locked file IDs is loaded from the database on first use and then kept;
        // addNodeToLock and removeNodeFromLock update the cached list.
        if(m_lockedFiles == null){
            m_lockedFiles = new Vector();
            try{
                JDBCConnection l_dbcon = m_context.getDBConnection(m_lockSchemaName);
                LockSql l_lockSql = (LockSql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.Lock");
                JDBCResultSetWrapper l_rset = null;
                try{
                    l_rset = l_lockSql.getLockedFiles(l_dbcon, m_lockID);
                    while(l_rset.next()){
                        m_lockedFiles.addElement(l_rset.getInt(1));
                    }
                }finally{
                    if (l_rset != null) l_rset.close();
                }
            }catch(InternalException l_ie){
                throw new StorageServerException("Lock:90", l_ie, m_context);
            }
        }
        return m_lockedFiles;
    }
    
    /**
     * Batched operation that creates the lock details of the safety lock on each entry of a tree,
     * one batch per transaction, and renews the safety lock before each batch.
     */
    private static class CreateLockDetailOperation extends BatchedFileSystemOperation{
        private String m_rootEntryName;
        private VirtualServer m_virtualServer;
        private int m_lockID;
        private int m_lockType;
        private int m_lockOwnerPrincipalID;
        private boolean m_topLevel;
        private String m_webdavOwner;
        private int m_timeOut;
        private LockSql m_lockSql;
        private String m_docstore;

        public CreateLockDetailOperation(String p_rootEntryName, VirtualServer p_virtualServer, int p_lockID, int p_lockType, int p_lockOwnerPrincipalID, String p_docstoreName, boolean p_topLevel, String p_webdavOwner, int p_timeOut, LockSql p_lockSql){
            m_rootEntryName = p_rootEntryName;
            m_virtualServer = p_virtualServer;
            m_lockID = p_lockID;
            m_lockType = p_lockType;
            m_lockOwnerPrincipalID = p_lockOwnerPrincipalID;
            m_topLevel = p_topLevel;
            m_webdavOwner = p_webdavOwner;
            m_timeOut = p_timeOut;
            m_docstore =p_docstoreName;
        }

        @Override
        public void doOperationOnOneEntry(FileSystemEntry p_entry, TraversingDirection p_direction, Context p_context)throws BridelinException{
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(m_docstore);
            if(m_lockSql == null){
                m_lockSql = (LockSql)l_dbcon.sqlClassLookup(Lock.class.getName());
                // The flag is set on the first entry processed, so renewal in
                // doOneBatchPreparation starts only from the following batch.
                m_lockCreationStarted = true;
            }
            // Depth 0 is passed because the batched operator visits every entry itself; recursing
            // here would lock subtrees twice.
            Lock.createLockDetail((DirectoryEntry) p_entry, m_lockID, m_lockType, m_lockOwnerPrincipalID, 0, m_topLevel,m_webdavOwner, m_timeOut, l_dbcon, m_lockSql, p_context);
        }
        //traverses down only
        @Override
        public BatchedFileSystemOperator.TraversalType getOperationTraversalType() {
            return (BatchedFileSystemOperator.TraversalType.DOWN_ONLY);
        }
        //refreshes locks on every subsequent transaction
        @Override
        public void doOneBatchPreparation(Context p_context) throws BridelinException {
            FileSystemEntry l_entry = FileSystem.findEntry(m_virtualServer, m_rootEntryName, true, p_context);
            if(!(l_entry instanceof Directory)){
                // tree changed during operation
                throw new TreeChangedDuringOperationException(CreateLockDetailOperation.class.getName(), new long[]{0});
            }
            // Nothing is renewed before the first entry has been processed, since the header was
            // just created with a full timeout.
            if (m_lockCreationStarted){
                // refresh the safety lock once more than a sixth of its timeout has elapsed
                LockEntry[] l_lockEntryArray = l_entry.getLocks();
                // The root must carry exactly one lock, and it must be this operation's lock; any
                // other state means the safety lock was removed or replaced while the tree was
                // being processed.
                if(l_lockEntryArray == null || l_lockEntryArray.length != 1 || ((Lock)l_lockEntryArray[0]).getLockID() != m_lockID){
                    throw new EntryMissingException("The safety lock was not found on root directory " + m_rootEntryName);
                }
                long l_lockExpires = (l_lockEntryArray[0].getExpirationDate().getTime() - ServletUtil.getGMT().getTime())/1000L;
                // Renewal happens once the remaining time falls below five sixths of the timeout;
                // with a 600 second timeout the lock is renewed when fewer than 500 seconds
                // remain, that is after more than about 100 seconds have passed.
                if(l_lockExpires < 5L*m_timeOut/ 6L){
                    l_entry.renewLock(l_lockEntryArray[0], m_timeOut);
                    if(XSSLog.m_bLargeOperationsTrace){
                        XSSLog.log(54, "Lock:806", "Refreshed safety lock on directory " + m_rootEntryName);
                    }
                }
            }
        }

        private boolean m_lockCreationStarted = false;
    }
    // =============================================================================
        
    private boolean m_working = false;

    private int m_lockID;
    private int m_lockOwnerPrincipalID;
    private Date m_creationDate;
    protected Date m_expirationDate;
    private int m_type;
    private String m_webdavOwner; //for webdav only
    private Vector m_lockedFiles;  //this vector is a vector of Integers not DirectoryEntry
    private ContextImpl m_context;
    private int m_depth;
    private String m_lockSchemaName; //This is a handle to the storageStore this lock is located in

	private static final String m_className = "com.bridelin.fileSystem.Lock";
	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/Lock.java#47 $");}
}
