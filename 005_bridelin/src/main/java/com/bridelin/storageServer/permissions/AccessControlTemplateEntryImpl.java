/*
 * Holds one principal's read, write, delete and permission flags for one template, identified by a
 * template ID and a string principal ID. Each setter changes the in-memory flags and then calls
 * update, which turns the string principal ID into the internal number of the "BRIDELIN_POOL"
 * store and writes the row through the context's base database connection. After that write,
 * update reloads the document class caches. The static create method inserts a row and then builds
 * the object, while delete and deleteFromDB remove a row. Equality and hashing use only the
 * template ID and the principal ID.
 */
package com.bridelin.storageServer.permissions;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.classification.DocumentClassCache;
import com.bridelin.storageServer.permissions.api.AccessControlTemplateEntry;
import com.bridelin.storageServer.permissions.sql.AccessControlTemplateEntrySql;

/**
 * Internal class that represents an entry in the accessControlTemplate table.
 * Each entry holds a particular principal's access and modification permissions
 * for a template.
 *
 */
public class AccessControlTemplateEntryImpl implements AccessControlTemplateEntry {
    public String getPrincipalID() throws BridelinException {
        return m_principalID;
    }

    public boolean isReadable() {
        return m_read;
    }

    public boolean isWriteable() {
        return m_write;
    }

    public boolean isDeleteable() {
        return m_delete;
    }

    public boolean isPermissionable() {
        return m_permissions;
    }

    /**
     * Each single setter writes to the database and reloads the caches right away, so changing
     * three flags this way means three writes and three reloads.
     */
    public void setReadable(boolean p_readable, Context p_context) throws BridelinException {
        m_read = p_readable;
        update(p_context);
    }

    public void setWriteable(boolean p_writeable, Context p_context) throws BridelinException {
        m_write = p_writeable;
        update(p_context);
    }

    public void setDeleteable(boolean p_deleteable, Context p_context) throws BridelinException {
        m_delete = p_deleteable;
        update(p_context);
    }

    public void setPermissionable(boolean p_permissionable, Context p_context) throws BridelinException {
        m_permissions = p_permissionable;
        update(p_context);
    }

    /**
     * Sets all four flags first and then makes one update, giving one write and one cache reload
     * for the whole change.
     */
    public void setAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable,
                boolean p_permissionable, Context p_context) throws BridelinException {
        m_read = p_readable;
        m_write = p_writeable;
        m_delete = p_deleteable;
        m_permissions = p_permissionable;
        update(p_context);
    }

    /**
     * The permission flags are ignored, so two objects for the same template and principal are
     * equal even when their rights differ.
     */
    public boolean equals(Object p_other) {
        if (p_other instanceof AccessControlTemplateEntryImpl) {
            return m_templateID == ((AccessControlTemplateEntryImpl)p_other).m_templateID && m_principalID.equals(((AccessControlTemplateEntryImpl)p_other).m_principalID);
        }
        return false;
    }
    public int hashCode() {
        // Uses the same two fields as equals so equal objects hash alike; for template 5 this
        // gives 42*37+5 = 1559, then 1559*37 = 57683 plus the principal string's hash, with int
        // overflow wrapping silently.
        int l_hash = 42;
        l_hash = 37*l_hash + m_templateID;
        l_hash = 37*l_hash + m_principalID.hashCode();
        return l_hash;
    }
    /// protected, internal methods ...
    protected AccessControlTemplateEntryImpl(int p_templateID, String p_principalID, boolean p_read, boolean p_write,
                boolean p_delete, boolean p_permissions) {
        m_templateID = p_templateID;
        m_principalID = p_principalID;
        m_read = p_read;
        m_write = p_write;
        m_delete = p_delete;
        m_permissions = p_permissions;
    }

    /**
     * The row is inserted before the object is built, so if the insert throws, no object is
     * returned.
     */
    protected static AccessControlTemplateEntryImpl create(int p_templateID, String p_principalID,
                boolean p_read, boolean p_write, boolean p_delete, boolean p_permissions, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        AccessControlTemplateEntrySql l_acteSql = (AccessControlTemplateEntrySql) l_dbcon.sqlClassLookup(m_className);
        // The string principal id is turned into the internal id in the "BRIDELIN_POOL" store before
        // the row is inserted.
        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, l_dbcon);
        l_acteSql.create(l_dbcon, p_templateID, l_principal, p_read, p_write, p_delete, p_permissions);
        return new AccessControlTemplateEntryImpl(p_templateID, p_principalID, p_read, p_write, p_delete, p_permissions);
    }

    protected static void delete(AccessControlTemplateEntryImpl p_toDelete, Context p_context) throws StorageServerException, InternalException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        deleteFromDB(p_toDelete, l_dbcon);
    }

    /**
     * Takes the connection directly, so it works for a caller that has a connection but no
     * context; delete only fetches the context's base connection and calls this.
     */
    protected static void deleteFromDB(AccessControlTemplateEntryImpl p_toDelete, JDBCConnection p_dbcon) throws StorageServerException, InternalException {
        AccessControlTemplateEntrySql l_acteSql = (AccessControlTemplateEntrySql) p_dbcon.sqlClassLookup(m_className);
        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_toDelete.m_principalID, p_dbcon);
        l_acteSql.delete(p_dbcon, p_toDelete.m_templateID, l_principal);
    }

    // === private methods/data members ===
    private void update(Context p_context) throws InternalException, StorageServerException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        AccessControlTemplateEntrySql l_acteSql = (AccessControlTemplateEntrySql)l_dbcon.sqlClassLookup(m_className);

        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", m_principalID, p_context);

        // an entry without any permission is removed instead of updated
        if ( ! (m_read || m_write || m_delete || m_permissions) ) {
            l_acteSql.delete(l_dbcon, m_templateID, l_principal);
        }
        else {
            // Only reached when at least one flag is true; an all-false entry has its row deleted
            // instead.
            l_acteSql.update(l_dbcon, m_templateID, l_principal, m_read, m_write, m_delete, m_permissions);
        }
        // Runs after both the delete and the update branches, so the document class caches see
        // either kind of change.
        reloadDocClassCaches(p_context);
    }

    /**
     * Sets the reload flag through CacheMaster for this context and then reloads
     * DocumentClassCache here at once.
     */
    private void reloadDocClassCaches(Context p_context) {
        CacheMaster.setReloadDocumentClassCache(p_context);
        DocumentClassCache.reload();

    }

    /**
     * Key passed to sqlClassLookup to fetch the SQL helper for this class.
     */
    private static String m_className = "com.bridelin.storageServer.permissions.AccessControlTemplateEntryImpl";
    private int m_templateID;
    private String m_principalID;
    private boolean m_read;
    private boolean m_write;
    private boolean m_delete;
    private boolean m_permissions;

    static {
        // Records this class's version string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/AccessControlTemplateEntryImpl.java#19 $");
    }


}
