package com.bridelin.storageServer.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;

/**
 * Grants read on every entry for the context user, while checks for any other principal fall
 * through to the standard rules. Only the readable checks are overridden; write, delete and the
 * rest stay as the superclass defines them.
 */
public class FileSystemReadAllSecurityManager extends FileSystemStandardSecurityManager
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/FileSystemReadAllSecurityManager.java#15 $");
    }

    /**
     * Cached instance handed out by getInstance; it is never reset once set.
     */
    private static FileSystemReadAllSecurityManager m_singleton;

    public static FileSystemStandardSecurityManager getInstance()
    {
        // Not synchronized: concurrent callers may each create an instance.
        // Only one is kept; any surplus instances are garbage collected.
        if (m_singleton == null)
            m_singleton = new FileSystemReadAllSecurityManager();

        return m_singleton;
    }

    /**
     * Overrides a method in FileSystemStandardSecurityManager that returns a
     * boolean, true if the context user is allowed to read a FileSystemEntry.
     * The difference between this class and {@link FileSystemStandardSecurityManager}
     * is that all files in the system will be returned as readable.
     *
     * @param directory the {@link com.bridelin.storageServer.api.FileSystemEntry}
     * @return true if the context user is allowed to read the file system entry
     */
    public boolean isEntryReadable(FileSystemEntry directory) throws BridelinException
    {
        // ignore the actual entry, just return true

        return true;
    }

    /**
     * The context user can always read, matching the one-argument overload; any other principal
     * gets the standard answer.
     */
    public boolean isEntryReadable(FileSystemEntry entry, Principal principal) throws BridelinException
    {
        if (isContextUser(entry, principal))
            return true;
        else
            return super.isEntryReadable(entry, principal);
    }


    private boolean isContextUser(FileSystemEntry p_entry, Principal p_principal) throws BridelinException
    {
        // Principal IDs are compared rather than the objects, so two distinct Principal instances
        // for the same ID still match.
        String l_userID = p_entry.getAccessingUser().getPrincipalID();
        String l_principalID = p_principal.getPrincipalID();

        // Calling equals on the principal's ID means a null ID throws here rather than returning
        // false.
        if (l_principalID.equals(l_userID))
            return true;

        return false;
    }
}
