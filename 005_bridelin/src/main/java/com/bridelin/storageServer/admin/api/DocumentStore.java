package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.fileSystem.DataMoverThread;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.SQLException;

/**
 * <p> This class is used to define the document store configuration.
 */

public class DocumentStore {

    /** @undocumented */
    static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/admin/api/DocumentStore.java,v 51.4 2007/01/30 22:22:11 asmith Exp $");}


    /**
     * Every accessor and setter reads or writes through this PoolParameters; it is set once by the
     * private constructor and only obtained from findDocumentStore, so it is never null in a
     * constructed instance.
     */
    private PoolParameters m_poolInfo;

    /** 
     * Helper method for finding a {@link com.bridelin.storageServer.admin.api.DocumentStore DocumentStore} by {@link #getDisplayName() Display Name}.  
     * 
     * @param displayName the display name to look for
     * @return the DocumentStore with a matching display name, otherwise null
     * @throws BridelinException for any internal errors or unexpected results
     */
    public static DocumentStore findDocumentStoreByDisplayName(String displayName) throws BridelinException{
        // The admin context is opened only to list and load the stores, and the finally block
        // rolls it back whether a match is found, none is found or an exception is thrown.
        Context l_context = AdminUtil.getContextForAdmin("Finding document store by display name");
        try{
            String[] l_docstoreNames = DocumentStore.getAllDocumentStoreNames(l_context);
            for (int i = 0; i < l_docstoreNames.length; i++) {
                 DocumentStore l_docstore = DocumentStore.findDocumentStore(l_docstoreNames[i], l_context);
                 // A store whose display name is null would throw here, and a null displayName
                 // argument never matches; the first store in listing order whose name matches
                 // wins when names repeat.
                 if (l_docstore.getDisplayName().equals(displayName))
                     return l_docstore;
            }
            // Reached when no configured store has this display name, including when no stores are
            // configured at all.
            return null;
        }finally{
            l_context.rollbackContext();
        }
    }

    /** 
     * Find a {@link com.bridelin.storageServer.admin.api.DocumentStore DocumentStore}.  This method will return null if there is no DocumentStore defined
     * for the specified name.
     */
    public static DocumentStore findDocumentStore(String p_name, Context p_context)
            throws BridelinException {
        // A base connection is borrowed from the pool instead of using the caller's context
        // connection, so it must be rolled back and returned in the finally block below.
        PoolParameters l_poolInfo = null;
        JDBCConnection l_dbcon = null;
        try {
            try {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                l_poolInfo = PoolParameters.findPoolByID(l_dbcon, p_name, "DOCUMENT_STORE");
            } catch (InternalException l_ie) {
                // An InternalException from borrowing or lookup is treated as "not found" and
                // gives null rather than an error; the finally block still returns the connection
                // if it was borrowed.
                return null;
            }
            // The pool type is checked again even though the lookup was asked for DOCUMENT_STORE,
            // so a pool of another type under this name is reported as absent.
            if (l_poolInfo == null || !l_poolInfo.getPoolType().equals("DOCUMENT_STORE")) {
                return null;
            } else if (!l_poolInfo.getPoolID().equals(p_name)) {
                // A pool returned under a different ID than the one asked for is an inconsistency
                // and is raised as an error rather than being treated as a missing store.
                throw new StorageServerException("DocumentStore:" + 73
                                                 + " - Failure to get document store " + p_name, p_context);
            } else {
                return new DocumentStore(l_poolInfo);
            }
        } finally {
            // Rollback comes before returning the connection so that it goes back to the pool with
            // no open transaction; a failure in either step replaces any result or exception from
            // the try block.
            if (l_dbcon != null) {
                try {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                } catch (SQLException l_se) {
                    throw new StorageServerException("DocumentStore:" 
                                                     + 82, l_se, p_context);
                } catch (InternalException l_ie) {
                   throw new StorageServerException("DocumentStore:" 
                                                    + 84, l_ie, p_context);
                }
            }
        }
    }
    /** Get the name of the {@link com.bridelin.storageServer.admin.api.DocumentStore DocumentStore} */
    public String getName() {
        return m_poolInfo.getPoolID();
    }

    /** Returns the display name */
    public String getDisplayName() {
        return m_poolInfo.getDisplayName();
    }

    /** Returns the database user */
    public String getDBUserName() {
        return m_poolInfo.getDBUserName();
    }

    /** Sets the database user */
    public void setNewDBUserName(String p_name, Context p_context)
            throws BridelinException {

        // An empty user name is rejected before any write; a null name throws NullPointerException
        // here instead.
        if (p_name.equals("")) {
            throw new AdminInputException("DocumentStore:" + 30,
                                          "DOCUMENTSTORE_PASSWORD_EMPTY",
                                          p_context);
        }
        // These setters write through the caller's context connection and do not commit, so the
        // change becomes durable only when the caller commits that context.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setDBUserName(l_dbcon, p_name);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 40, l_ie, p_context);
        }
    }

    /** Set the password for the database defined in the document store */
    public void setNewDBPassword(String p_name, Context p_context) 
        throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setDBPassword(l_dbcon, p_name);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 50, l_ie, p_context);
        }
    }


    /** Returns the database type. */
    public String getDBType() {
        return m_poolInfo.getDBType();
    }

    /** Sets the database type. */
    public void setNewDBType(String p_name, Context p_context)
            throws BridelinException {

        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setDBType(l_dbcon, p_name);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 60, l_ie, p_context);
        }
    }

    /** Sets the display name. */
    public void setDisplayName(String p_displayName, Context p_context)
        throws BridelinException {

         JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setDisplayName(l_dbcon, p_displayName);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:212", l_ie, p_context);
        }
     }

    /** Returns the JDBC driver class name */
    public String getJDBCDriverClassName() {
        return m_poolInfo.getJDBCDriverClassName();
    }

    /** Sets the JDBC driver class name */
    public void setNewJDBCDriverClassName(String p_name, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setJDBCDriverClassName(l_dbcon, p_name);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 70, l_ie, p_context);
        }
    }

    /** Returns the JDBC connection URL */
    public String getJDBCConnectionURL() {
        return m_poolInfo.getJDBCConnectionURL();
    }

    /** Sets the JDBC connection URL */
    public void setNewJDBCConnectionURL(String p_name, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setJDBCConnectionURL(l_dbcon, p_name);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 70, l_ie, p_context);
        }
    }

    /** Returns the connection expiration minutes */
    public int getConnectionExpirationMinutes() {
        return m_poolInfo.getConnectionExpirationMinutes();
    }

    /** Set the connection expiration minutes */
    public void setNewConnectionExpirationMinutes(int p_minutes,
            Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setConnectionExpirationMinutes(l_dbcon, p_minutes);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 80, l_ie, p_context);
        }
    }

    /** Returns the maximum databse connections created */
    public int getMaxConnections() {
        return m_poolInfo.getMaxConnections();
    }

    /** Sets the maximum databse connections created */
    public void setNewMaxConnections(int p_connections, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setMaxConnections(l_dbcon, p_connections);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 90, l_ie, p_context);
        }
    }

    /** Returns the minimum database connections created */
    public int getMinConnections() {
        return m_poolInfo.getMinConnections();
    }

    /** Sets the minimum database connections created */
    public void setNewMinConnections(int p_connections, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setMinConnections(l_dbcon, p_connections);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 100, l_ie, p_context);
        }
    }

    /** Returns the deadSeconds */
    public int getConnectionDeadSeconds() {
        return m_poolInfo.getConnectionDeadSeconds();
    }

    /** Sets the deadSeconds */
    public void setNewConnectionDeadSeconds(int p_seconds, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setConnectionDeadSeconds(l_dbcon, p_seconds);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 110, l_ie, p_context);
        }
    }

    /** Gets the StorageFilter for the DocumentStore. */
    public StorageFilter getStorageFilter() {
        return m_poolInfo.getStorageFilter();
    }
    
    /** 
     * Returns true if the {@link com.bridelin.common.api.StorageFilter StorageFilter} can be set
     * for this document store, otherwise false.
     * 
     * @param p_context the context to run under
     * @return true if the filter can be set for this document store, otherwise false
     * @throws BridelinException for any internal errors
     */
    public boolean canSetStorageFilter(Context p_context) throws BridelinException {
    	// Stays false only if the lookup throws, and that case is turned into an exception, so the
    	// returned value always comes from the pool.
    	boolean l_return = false;
    	JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            l_return = m_poolInfo.canSetStorageFilter(l_dbcon);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
            		+ 410, l_ie, p_context);
        }
        return l_return;
    }

    /** 
     * Sets a StorageFilter on a DocumentStore.  See {@link com.bridelin.common.api.StorageFilter StorageFilter} for more
     * information on setting up a filter.
     * 
     * @param p_storageFilter the storage filter to associate to the document store
     * @param p_context the context to run under
     * @throws BridelinException for any internal errors
     */
    public void setStorageFilter(StorageFilter p_storageFilter, Context p_context)
    throws BridelinException{
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setStorageFilter(l_dbcon, p_storageFilter);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 415, l_ie, p_context);
        }
    }


    /** Returns the {@link com.bridelin.common.api.StorageLocation StorageLocation} */
    public StorageLocation getStorageLocation(Context p_context)
            throws BridelinException {
        // The context argument is unused; the location comes from the pool data already loaded.
        return m_poolInfo.getStorageLocation();
    }

    /** Returns the temporary {@link com.bridelin.common.api.StorageLocation StorageLocation} */
    public StorageLocation getTemporaryStorageLocation(Context p_context)
            throws BridelinException {
        return m_poolInfo.getTemporaryStorageLocation();
    }

    /** Set the {@link com.bridelin.common.api.StorageLocation StorageLocations} */
    public void setStorageLocations(Context p_context,
                                    StorageLocation p_stor,
                                    StorageLocation p_tempStor)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setStorageLocations(l_dbcon, p_stor, p_tempStor);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 151, l_ie, p_context);
        }
    }

    /**
     * Starts moving the data of this document store to its {@link #getStorageLocation(Context) storage} 
     * and {@link #getTemporaryStorageLocation(Context) temporary} 
     * {@link com.bridelin.common.api.StorageLocation StorageLocations}.
     *
     * @throws BridelinException for any internal errors or unexpected results.
     */
    public void migrateDataToNewStorageLocations() throws BridelinException {
        // This only starts the mover thread for this pool using the locations held by this
        // instance; nothing here waits for the data to be moved.
        DataMoverThread.startRunning(m_poolInfo.getPoolID(), m_poolInfo.getStorageLocation(),
            m_poolInfo.getTemporaryStorageLocation());
    }

    /** @return the temporary storage delete days */
    public int getTemporaryStorageDeleteDays() {
        return m_poolInfo.getTemporaryStorageDeleteDays();
    }

    /** Set the temporary storage delete days */
    public void setTemporaryStorageDeleteDays(int p_days, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setTemporaryStorageDeleteDays(l_dbcon, p_days);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 140, l_ie, p_context);
        }
    }

    /** Returns the number of days deleted items are guaranteed available */
    public int getDeleteAuditDays() {
        return m_poolInfo.getSystemDeleteAuditDays();
    }

    /** Set the number of days that a deleted item is guaranteed to be available */
    public void setNewDeleteAuditDays(int p_days, Context p_context)
            throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try {
            m_poolInfo.setSystemDeleteAuditDays(l_dbcon, p_days);
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 150, l_ie, p_context);
        }
    }

    /** Implements the equals functionality by comparing names of document stores */
    public boolean equals(Object p_obj) {
        // Equality and hashCode both depend only on the pool ID, so two instances loaded
        // separately for the same store are equal and hash alike.
        if (this == p_obj) {
            return true;
        } else if (p_obj == null) {
            return false;
        } else if (p_obj.getClass() != this.getClass()) {
            return false;
        } else {
            DocumentStore p_ds = (DocumentStore) p_obj;
            return p_ds.getName().equals(this.getName());
        }
    }
    public int hashCode() {
        return getName().hashCode();
    }

    /** Return all of the document stores that are configured */
    public static String[] getAllDocumentStoreNames(Context p_context)
            throws StorageServerException {

        JDBCConnection l_dbcon =  ((ContextImpl)p_context).getBaseDBConnection();
        try {
            // The returned names are pool IDs, which are the names findDocumentStore expects, not
            // display names.
            return JDBCConnectionPool.getConnectionPoolIDs(l_dbcon, 
                                                           "DOCUMENT_STORE");
        } catch (InternalException l_ie) {
            throw new StorageServerException("DocumentStore:" 
                                             + 150, l_ie, p_context);
        }
    }

    /**
     * Private so that instances are only built from a pool already checked by findDocumentStore.
     */
    private DocumentStore(PoolParameters p_poolInfo)
            throws StorageServerException {
        m_poolInfo = p_poolInfo;
    }
}
