package com.bridelin.storageServer.permissions;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.events.FileSystemEntryACLChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.sql.AccessControlEntryImplSql;
import com.bridelin.util.XSSLog;

/**
 * Low level implementation of AccessControlEntry.<P>
 *
 * Principal 4 is the owner: its write and delete rights are kept on the
 * directory entry itself, not in the acl table.
 */

public class AccessControlEntryImpl implements AccessControlEntry
{
    /**
     * One row of a directory entry's access control list for a single principal. Principal 4 keeps
     * read and permission rights fixed; only its write and delete bits change, and they go to the
     * directory entry instead of the acl table.
     */
    protected DirectoryEntry m_dirent;
    protected int m_principalID;
    protected boolean m_readable;
    protected boolean m_writeable;
    protected boolean m_deleteable;
    protected boolean m_permissionable;
    /**
     * The child-inherit flags are never set in this class, so every write to the acl table stores
     * them as false.
     */
    protected boolean m_childInheritReadable;
    protected boolean m_childInheritWriteable;
    protected boolean m_childInheritDeleteable;
    protected boolean m_childInheritPermissionable;

    public AccessControlEntryImpl(DirectoryEntry p_dirent,
                                  int p_principalID,
                                  boolean p_readable,
                                  boolean p_writeable,
                                  boolean p_deleteable,
                                  boolean p_permissionable)
    {
        m_dirent = p_dirent;
        m_principalID = p_principalID;
        m_readable = p_readable;
        m_writeable = p_writeable;
        m_deleteable = p_deleteable;
        m_permissionable = p_permissionable;
    }

    /**
     * Returns the principalID of the associated principal.
     *
     * @return principalID of the associated principal
     * @exception StorageServerException -- on database errors
     */
    public String getPrincipalID() throws BridelinException
    {
        try {
            return PrincipalIDCache.getPrincipalID(m_dirent.getDocstoreName(), m_principalID, m_dirent.getContext()).getPrincipalID();
        } catch (InternalException l_ie) {
            throw new StorageServerException("AccessControlEntryImpl:30", l_ie, m_dirent.getContext());
        }
    }

    /**
     * Returns the boolean indicating whether this is a read permission.
     *
     * @return boolean -- true if this is a read permission
     */
    public boolean isReadable()
    {
        return m_readable;
    }

    /**
     * Returns the boolean indicating whether this is a write permission.
     *
     * @return boolean -- true if this is a write permission
     */
    public boolean isWriteable()
    {
        return m_writeable;
    }

    /**
     * Returns the boolean indicating whether this is a delete permission.
     *
     * @return boolean -- true if this is a delete permission
     */
    public boolean isDeleteable()
    {
        return m_deleteable;
    }

    /**
     * Returns the boolean indicating whether this is a permissions permission.
     *
     * @return boolean -- true if this is a permissions permission
     */
    public boolean isPermissionable()
    {
        return m_permissionable;
    }

    /**
     * Sets the read permission for this entry.
     *
     * @param p_readable -- true if the read permission is to be set; false otherwise
     * @exception StorageServerException
     */
    public void setReadable(boolean p_readable) throws BridelinException {
        // Each setter checks permission and conditions before any change, so a failed check leaves
        // the fields and the event queue untouched.
        checkPermissionAndConditions();
        if(m_readable != p_readable)
        {
            ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
                    m_readable,m_writeable,m_deleteable, m_permissionable,
                    p_readable,m_writeable,m_deleteable, m_permissionable,
                    false,false,false,false,false,false,false,false), true);
            // For principal 4 the change event is still queued but the read bit stays as it was
            // and nothing is written.
            if(m_principalID != 4 )
            {
                m_readable = p_readable;
                doUpdate();
            }
        }
    }

    /**
     * Sets the write permission for this entry.
     *
     * @param p_writeable -- true if the write permission is to be set; false otherwise
     * @exception StorageServerException
     */
    public void setWriteable(boolean p_writeable) throws BridelinException {
        checkPermissionAndConditions();
        if(m_writeable!=p_writeable)
        {
            ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
                    m_readable,m_writeable,m_deleteable, m_permissionable,
                    m_readable,p_writeable,m_deleteable, m_permissionable,
                    false,false,false,false,false,false,false,false), true);

            // For the owner the write bit lives on the directory entry, so it goes there and the
            // acl table is not touched.
            if(m_principalID == 4 )
            {
                m_dirent.changeOwnerWriteable(p_writeable);
                m_writeable = p_writeable;
            }
            else
            {
                m_writeable = p_writeable;
                doUpdate();
            }
        }
    }

    /**
     * Sets the delete permission for this entry.
     *
     * @param p_deleteable -- true if the delete permission is to be set; false otherwise
     * @exception StorageServerException
     */
    public void setDeleteable(boolean p_deleteable) throws BridelinException {
        checkPermissionAndConditions();

        if(m_deleteable != p_deleteable)
        {
            ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
                    m_readable,m_writeable,m_deleteable, m_permissionable,
                    m_readable,m_writeable,p_deleteable, m_permissionable,
                    false,false,false,false,false,false,false,false), true);

            // For the owner the delete bit lives on the directory entry, so it goes there and the
            // acl table is not touched.
            if(m_principalID == 4)
            {
                m_dirent.changeOwnerDeleteable(p_deleteable);
                m_deleteable=p_deleteable;
            }
            else
            {
                m_deleteable = p_deleteable;
                doUpdate();
            }
        }
    }

    /**
     * Sets the permission permission for this entry.
     *
     * @param p_permissionable -- true if the permission permission is to be set; false otherwise
     * @exception StorageServerException
     */
    public void setPermissionable(boolean p_permissionable) throws BridelinException {
        checkPermissionAndConditions();

        if(m_permissionable != p_permissionable)
        {
            ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
                    m_readable,m_writeable,m_deleteable, m_permissionable,
                    m_readable,m_writeable,m_deleteable, p_permissionable,
                    false,false,false,false,false,false,false,false), true);


            // As with read, the owner's permission bit is fixed: the event is queued but the field
            // and table stay unchanged.
            if(m_principalID != 4 )
            {
                m_permissionable = p_permissionable;
                doUpdate();
            }
        }
    }

    /**
     * A null argument keeps the current value of that bit, so only the non-null bits change.
     */
    public void setAccessControlEntry(Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable)
            throws BridelinException {
        setAccessControlEntry(decodeValue(p_readable, m_readable), decodeValue(p_writeable, m_writeable),
                decodeValue(p_deleteable, m_deleteable), decodeValue(p_permissionable, m_permissionable));
    }

    /**
     * Sets the r/w/delete/permission permissions for this object.
     *
     * @param p_readable -- true if the read permission is set; false otherwise
     * @param p_writeable -- true if the write permission is set; false otherwise
     * @param p_deleteable -- true if the delete permission is set; false otherwise
     * @param p_permissionable -- true if the permission permission is set; false otherwise
     * @exception StorageServerException
     */
    public void setAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable) throws BridelinException {
        checkPermissionAndConditions();

        internalSetAccessControlEntry(p_readable, p_writeable, p_deleteable, p_permissionable);
    }

    /**
     * Used to delete a record from the acl table. This method should only be used
     * if the file is being deleted because the user does not need to get permission to
     * delete a record from this table.
     */
    public void delete() throws StorageServerException
    {
        // Deleting needs no permission check, so callers must only use this while the entry itself
        // is being deleted.
        Context l_context = m_dirent.getContext();
        JDBCConnection l_dbcon = m_dirent.getConnection();

        // The row lock is taken before the acl row is deleted.
        m_dirent.lockDBRow(1); //we need the lock right away
        try
        {
            delete(l_dbcon);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("AccessControlEntryImpl:243", l_ie, l_context);
        }
    }

    /**
     * Writes this entry's permissions to the permission table after checking
     * that the entry name is valid.
     */
    public void doUpdate() throws StorageServerException, InvalidEntryNameException {
        ((ContextImpl)m_dirent.getContext()).setOperationTypeIfNotSet(6);
        // Cached permissions are cleared before the name check, so they are cleared even when the
        // name turns out to be invalid.
        m_dirent.resetCachedPermissions();

        if(! InternalFileSystemUtil.isPathValid(m_dirent.getName(), false))
        {
            throw new InvalidEntryNameException(m_dirent.getName(), m_dirent.getContext());
        } //if

        internalDoUpdate();
    }

    /**
     * Clears the in-memory bits without writing them or queuing an event; the owner keeps read and
     * permission and only loses write and delete on the directory entry.
     */
    public void clearForReset() throws BridelinException {
        checkPermissionAndConditions();

        if (m_readable || m_writeable || m_deleteable || m_permissionable) {
            if(m_principalID == 4 )
            {
                m_dirent.changeOwnerWriteable(false);
                m_dirent.changeOwnerDeleteable(false);
                m_writeable = false;
                m_deleteable = false;
            }
            else {
                m_readable = false;
                m_writeable = false;
                m_deleteable = false;
                m_permissionable = false;
            }
        }
    }

    /**
     * Makes no permission check; callers must do that first. When nothing changes it returns
     * before checking the name, queuing an event or writing.
     */
    public void resetAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable,
                                        boolean p_permissionable) throws BridelinException
    {
        // if something does not really change then do nothing
        if (m_readable == p_readable
                && m_writeable == p_writeable
                && m_deleteable == p_deleteable
                && m_permissionable == p_permissionable) {
            return;
        }

        if(! InternalFileSystemUtil.isPathValid(m_dirent.getName(), false))
        {
            throw new InvalidEntryNameException(m_dirent.getName(), m_dirent.getContext());
        } //if

        ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID,
                m_readable,m_writeable,m_deleteable, m_permissionable,
                p_readable,p_writeable,p_deleteable, p_permissionable,
                false,false,false,false,false,false,false,false), true);


        // Write and delete are stored for every principal, but for the owner read and permission
        // stay as they were, matching the setters.
        m_writeable = p_writeable;
        m_deleteable = p_deleteable;

        if(m_principalID == 4)
        {
            m_dirent.changeOwnerWriteable(p_writeable);
            m_dirent.changeOwnerDeleteable(p_deleteable);
        }
        else
        {
            m_readable = p_readable;
            m_permissionable = p_permissionable;
            internalDoUpdate();
        }
    }

    /**
     * Unchecked form of setAccessControlEntry; non-storage errors are wrapped so callers see only
     * StorageServerException.
     */
    public void internalSetAccessControlEntry(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable) throws
            StorageServerException
    {
        boolean l_ACLsNotChanged = false;
        try
        {
            // Compared before the reset, because the reset changes the fields and the comparison
            // would then always be true.
            l_ACLsNotChanged = m_readable == p_readable &&
                    m_writeable == p_writeable &&
                    m_deleteable == p_deleteable &&
                    m_permissionable == p_permissionable;
            resetAccessControlEntry(p_readable, p_writeable, p_deleteable, p_permissionable);
        } catch (BridelinException l_xe)
        {
            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }
            else
            {
                throw new StorageServerException("AccessControlEntryImpl:356",l_xe,m_dirent.getContext()) ;
            }
        }

        // The operation type and permission cache are set here only after the write, so a change
        // already stored by the reset is not done twice.
        if(m_principalID != 4)
        {
            ((ContextImpl)m_dirent.getContext()).setOperationTypeIfNotSet(6);
            m_dirent.resetCachedPermissions();

            // if the values changed, resetAccessControlEntry() already wrote them;
            // otherwise write the unchanged values here
            if (l_ACLsNotChanged)
            {
                internalDoUpdate();
            }
        }
    }

    /**
     * For example decodeValue(null, true) is true and decodeValue(FALSE, true) is false.
     */
    public static boolean decodeValue(Boolean p_conditional, boolean p_bool)
    {
        if (p_conditional == null)
            return p_bool;
        // else
        return p_conditional.booleanValue();
    }

    /**
     * Checks permissionability
     *
     * @exception InvalidRequestException, StorageServerException
     */
    protected void checkPermissionAndConditions() throws StorageServerException, EntryPermissionException, InvalidRequestException, EntryConditionsException
    {
        // Permission is checked before conditions, so a caller without permission gets
        // EntryPermissionException even when the conditions also fail.
        if(! ((ContextImpl)m_dirent.getContext()).isEntryPermissionable(m_dirent))
            throw new EntryPermissionException(m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext());
        if(! ((ContextImpl)m_dirent.getContext()).areConditionsValid(m_dirent))
            throw new EntryConditionsException(m_dirent.getVirtualServer(), m_dirent.getName(), m_dirent.getContext());
    } //checkPermissionAndConditions

    protected void internalDoUpdate() throws StorageServerException
    {
        Context l_context = m_dirent.getContext();
        JDBCConnection l_dbcon = m_dirent.getConnection();

        // The entry is locked and marked as changed before the acl row is updated.
        m_dirent.lockAndMarkForChange(); //we need the lock right away

        try
        {
            AccessControlEntryImplSql l_permSql = (AccessControlEntryImplSql)l_dbcon.sqlClassLookup("com.bridelin.storageServer.permissions.AccessControlEntryImpl");
            l_permSql.updateAcls(l_dbcon, m_readable, m_writeable, m_deleteable, m_permissionable, m_childInheritReadable, m_childInheritWriteable,
                                    m_childInheritDeleteable, m_childInheritPermissionable, m_dirent.getID(), m_principalID);


            if (XSSLog.m_bFileSysEntryTrace)
                XSSLog.log(17, "AccessControlEntryImpl:266", "doUpdate successful for ACLs in " + m_dirent.getName() + " on " + m_dirent.getVirtualServer().getName() + " with perms (" + m_readable + m_writeable + m_deleteable + m_permissionable + m_childInheritReadable + m_childInheritWriteable + m_childInheritDeleteable + m_childInheritPermissionable + ")");

            // After a successful write the entry's member list points at this object for the
            // principal.
            m_dirent.addAccessControlEntryToMember(m_principalID, this);
        }
        catch (InternalException l_ie)
        {
            throw new StorageServerException("AccessControlEntryImpl:243", l_ie, l_context);
        }
    }

    private void delete(JDBCConnection p_connection) throws InternalException, StorageServerException
    {
        // Rows for principals 1, 3 and 4 are kept; for them no row is deleted, no event is queued
        // and the member list is left as it is.
        switch(m_principalID) //do not delete reference to these principals
        {
            case 1:
            case 3:
            case 4:
                return;
            default:
                AccessControlEntryImplSql l_permSql = (AccessControlEntryImplSql)p_connection.sqlClassLookup("com.bridelin.storageServer.permissions.AccessControlEntryImpl");
                l_permSql.deleteAcls(p_connection, m_dirent.getID(), m_principalID);

                ((ContextImpl)m_dirent.getContext()).addEvent(new FileSystemEntryACLChangedEventImpl(m_dirent, m_principalID, m_readable,m_writeable,m_deleteable, m_permissionable, false,false,false,false, false,false,false,false, false,false,false,false), true);
                m_dirent.removeAccessControlEntryFromMember(m_principalID);
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/AccessControlEntryImpl.java#41 $");
    }

    private static final String m_className = "com.bridelin.storageServer.permissions.AccessControlEntryImpl";

}
