package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.LockingViolationsManager;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * StatusOfEntriesToLock is the helper class used by the DirectoryEntryLocker.
 * It has bunch of methods that make DirectoryEntryLocker almost a configuration layer on top
 * of StatusOfEntriesToLock.
 */
public class StatusOfEntriesToLock
{


    // Adds an entry to the map of entries, sorted by virtual server id and full path.
    // The root "/" is never added.
    protected void insertEntry(String p_entryFullPath, VirtualServer p_virtualServer)
    {
        // The root has no map entry; exists() treats it as always present, and it is never locked
        // here.
        if (!"/".equals(p_entryFullPath))
        {
            OneEntryStatus l_oneEntryStatus = new OneEntryStatus(p_entryFullPath, p_virtualServer);
            m_sortedEntryMap.put(getEntryMapKey(p_entryFullPath, p_virtualServer), l_oneEntryStatus);
        }
    }

    // Sets the lock depth of an entry that was inserted before; a non-zero depth marks it to be locked.
    // Calls for entries that were not inserted only get logged.
    protected void setEntryShouldBeLocked(String p_entryFullPath, VirtualServer p_virtualServer,int p_lockDepth)
    {
        // Mirrors insertEntry, so the root is ignored silently instead of being logged as missing.
        if (!"/".equals(p_entryFullPath))
        {
            OneEntryStatus l_oneEntryStatus = m_sortedEntryMap.get(getEntryMapKey(p_entryFullPath, p_virtualServer));
            if (l_oneEntryStatus != null)
            {
                l_oneEntryStatus.setLockDepth(p_lockDepth);
            }
            else
            {
                logInfoWithStackTrace("StatusOfEntriesToLock:95", "Could not find entry "+ p_entryFullPath);
            }
        }
    }

    // returns true if the entry was found to exist; the root always exists
    protected boolean exists(String p_entryFullPath, VirtualServer p_virtualServer)
    {
        if ("/".equals(p_entryFullPath))
        {
            return true;
        }
        OneEntryStatus l_oneEntryStatus = m_sortedEntryMap.get(getEntryMapKey(p_entryFullPath, p_virtualServer));
        if (l_oneEntryStatus != null)
        {
            return l_oneEntryStatus.entryExists();
        }
        else
        {
            logInfoWithStackTrace("DirectoryEntryLocker:385", "Could not find entry "+ p_entryFullPath);
        }
        // An entry that was never inserted reports false, the same as one found not to exist.
        return false;
    }

    // this function retrieves information about existing/non-existing entries
    // and stores that information in the form of a map
    protected void checkIfEntriesExist(Context p_context)
    throws StorageServerException
    {
        for (OneEntryStatus l_oneEntryStatus : m_sortedEntryMap.values())
        {
            // A null result is stored as-is and later means the entry does not exist.
            DirectoryEntry l_entry = DirectoryEntry.find(l_oneEntryStatus.getEntryVirtualServer(), l_oneEntryStatus.getEntryFullPath(), false, (ContextImpl)p_context);
            l_oneEntryStatus.setEntryInstance(l_entry);
        }
    }

    // Removes all of the directory entries in the map from Context cache.
    private void removeEntriesFromCache(Context p_context)
    {
        for (OneEntryStatus l_oneEntryInfo : m_sortedEntryMap.values())
        {
            ((ContextImpl)p_context).removeDirectoryEntryFromCache(l_oneEntryInfo.getEntryVirtualServer(), l_oneEntryInfo.getEntryFullPath());
        }
    }

    // Returns all the entries that we've locked back to Context directory entry cache.
    // We return either DirectoryEntry or NoSuchEntry classes to the cache so cache
    // does not get a chance to accidentally retrieve the old entries that are no longer
    // up to date.
    private void returnEntriesToCache(Context p_context) throws StorageServerException
    {
        for (OneEntryStatus l_storedEntry : m_sortedEntryMap.values())
        {
            // We first remove the old entries before putting new ones just in case
            // if somebody calls cache with NoSuchEntry mapped to some path that used to
            // have an entry in it the cache might try to update the entry instead of replacing it.
            // First removing ensures that cache won't try to do any updates.
            // An entry that was found and locked keeps the instance that was locked; any other
            // entry is read again, as its existence may have changed since it was first read.
            OneEntryStatus l_freshEntry = (l_storedEntry.entryShouldBeLocked() && l_storedEntry.entryExists()) ? l_storedEntry
                : readOneEntryExistence(l_storedEntry.getEntryFullPath(), l_storedEntry.getEntryVirtualServer(), p_context);
            ((ContextImpl)p_context).removeDirectoryEntryFromCache(l_storedEntry.getEntryVirtualServer(), l_storedEntry.getEntryFullPath());
            if (l_freshEntry.entryExists())
            {
                ((ContextImpl) p_context).putDirectoryEntryIntoCache(l_freshEntry.getEntryInstance());
            }
            else
            {
                ((ContextImpl) p_context).putDirectoryEntryIntoCache(l_storedEntry.getEntryVirtualServer(), l_storedEntry.getEntryFullPath());
            }
        }
    }

    // Locks the database rows of all entries that should be locked, in the order of their paths.
    private void lockEntries(Context p_context)
    throws StorageServerException, NoSuchParentDirectoryException
    {
        // Just checking to see if any of the lower entries got locked before the root.
        String l_foundUnlockedEntry = null;
        for (OneEntryStatus l_oneEntryInfo : m_sortedEntryMap.values())
        {
            if (l_oneEntryInfo.entryShouldBeLocked())
            {
                String l_entryFullName = l_oneEntryInfo.getEntryFullPath();
                VirtualServer l_dirVirtualServer = l_oneEntryInfo.getEntryVirtualServer();
                // Re-read after the existence check because the hierarchy may have changed in
                // between; a null result aborts the operation.
                DirectoryEntry l_entry = DirectoryEntry.find(l_dirVirtualServer, l_entryFullName, false,(ContextImpl)p_context);

                if (l_entry==null)
                {
                    // We could not find the entry, that means something happened to
                    // the hierarchy between when we put the entries into map and when we tried to find it.
                    throw new com.bridelin.storageServer.api.EntryMissingException("Could not find entry for locking: "+l_entryFullName,p_context);
                }

                // A row that is already locked when this loop reaches it was locked earlier in the
                // transaction. If an entry that sorts before it was still unlocked, the path order
                // was broken, and the violation is reported rather than thrown.
                if( l_entry.m_dbRowLocked > 0 )
                {
                    if(!StringUtils.isBlank(l_foundUnlockedEntry))
                    {
                        LockingViolationsManager.getInstance().entryShouldBeLocked(l_foundUnlockedEntry,
                                "When doing copy/move/delete the entries must be locked in order defined by their full paths. Entry \"" + l_entry.getName() + "\" was locked before \"" + l_foundUnlockedEntry + "\" which is incorrect.", p_context);
                    }
                }
                else
                {
                    // Keeps the name of the most recent entry that this loop had to lock itself.
                    l_foundUnlockedEntry = l_entry.getName();
                }

                // Rows are locked in map order, so concurrent operations on overlapping paths take
                // their locks in the same sequence.
                l_entry.lockDBRow(l_oneEntryInfo.getLockDepth());
                // The locked instance replaces the one read before locking; an entry that was not
                // found then keeps null, so statusHasChanged still sees the change.
                if (l_oneEntryInfo.entryExists())
                {
                    l_oneEntryInfo.setEntryInstance(l_entry);
                }
            }
        }
    }

    private String getEntryMapKey(String p_entryFullPath, VirtualServer p_virtualServer)
    {
        // Keys are the virtual server id followed by the path, and the TreeMap orders them as
        // strings. Entries of one server therefore stay together, and a parent sorts before its
        // children: for id 7, "/a" becomes "7/a", which sorts ahead of "7/a/b". Every loop over
        // m_sortedEntryMap, including the locking loop, follows this order.
        return p_virtualServer.getID() + p_entryFullPath;
    }

    private boolean statusHasChanged(Context p_context) throws StorageServerException
    {
        // Checks whether any entry appeared or disappeared since its existence was first read.
        // Entries that should be locked are always checked; other entries are checked only
        // when their parent was locked and verified to be unchanged.
        Set<String> l_lockedAndVerifiedEntries = new HashSet<String>();

        for (OneEntryStatus l_entryStatusBeforeLock : m_sortedEntryMap.values())
        {
            // Locked entries must keep the existence state read by checkIfEntriesExist; any
            // difference aborts the whole operation.
            if (l_entryStatusBeforeLock.entryShouldBeLocked())
            {
               OneEntryStatus l_entryStatusAfterLock = readOneEntryExistence(l_entryStatusBeforeLock.getEntryFullPath(),
                    l_entryStatusBeforeLock.getEntryVirtualServer(), p_context);
                if (l_entryStatusAfterLock.entryExists()!=l_entryStatusBeforeLock.entryExists())
                {
                    return true;
                }
                // This entry was verified. Add it to the list so that children of this entry could be checked.
                l_lockedAndVerifiedEntries.add(l_entryStatusBeforeLock.getEntryFullPath());
            }
            else
            {
                OneEntryStatus l_entryStatusAfterLock = readOneEntryExistence(l_entryStatusBeforeLock.getEntryFullPath(),
                        l_entryStatusBeforeLock.getEntryVirtualServer(), p_context);

                // A non-locked entry is compared only when its parent was locked and verified.
                // Without the parent's lock its existence may change legitimately, and that change
                // is not treated as a tree change.
                if (l_lockedAndVerifiedEntries.contains(FileSystemUtil.getParentFullName(l_entryStatusAfterLock.getEntryFullPath())))
                {
                    // If the existence of the entry changed, some other process changed the tree.
                    if (l_entryStatusAfterLock.entryExists()!=l_entryStatusBeforeLock.entryExists())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private OneEntryStatus readOneEntryExistence(String p_entryFullPath, VirtualServer p_virtualServer, Context p_context) throws StorageServerException
    {
        // Builds a fresh status with lock depth 0; only its existence is used by the caller.
        OneEntryStatus l_newEntryStatus = new OneEntryStatus(p_entryFullPath, p_virtualServer);

        // Try finding the actual entry
        DirectoryEntry l_entry = DirectoryEntry.find(
                l_newEntryStatus.getEntryVirtualServer(), l_newEntryStatus.getEntryFullPath(), false, (ContextImpl)p_context);
        l_newEntryStatus.setEntryInstance(l_entry);
        return l_newEntryStatus;
    }

    private void logInfoWithStackTrace(String p_strLoc,String p_strMsg)
    {
        if (XSSLog.m_bInfo)
        {
            // The exception is never thrown; it exists only to capture the caller's stack, and it
            // is built only when info logging is on.
            StatusOfEntriesToLock.LoggingException l_exForLogging = new StatusOfEntriesToLock.LoggingException();
            XSSLog.log(17, p_strLoc, p_strMsg+" \nStacktrace: "+ l_exForLogging.getStackTraceAsString());
        }
   };

    /**
     * Locks the entries and checks that the directory tree did not change meanwhile.
     * @param p_context
     * @throws StorageServerException
     * @throws NoSuchParentDirectoryException
     */
    protected void lockAndCheckEntries(Context p_context) throws StorageServerException, NoSuchParentDirectoryException
    {
        lockEntries(p_context);

        // Remove the entries from the cache so that statusHasChanged reads
        // them again instead of getting the old entries from the cache.
        removeEntriesFromCache(p_context);

        boolean l_statusHasChanged = statusHasChanged(p_context);

        // Done before the possible throw, so the cache holds the freshly read state even when the
        // operation fails.
        returnEntriesToCache(p_context);
        if (l_statusHasChanged)
        {
            // We need to throw entry missing exception so if user retries the operation
            // they get the chance to correct the problem.
            throw new com.bridelin.storageServer.api.EntryMissingException("Directory tree changed.",p_context);
        }
    }

    private static class OneEntryStatus
    {
        public OneEntryStatus(String p_entryFullPath, VirtualServer p_virtualServer)
        {
            m_entryFullPath = p_entryFullPath;
            m_virtualServer = p_virtualServer;
        }

        public String getEntryFullPath()
        {
            return m_entryFullPath;
        }

        public VirtualServer getEntryVirtualServer()
        {
            return m_virtualServer;
        }

        public int getLockDepth()
        {
            return m_lockDepth;
        }

        public void setLockDepth(int p_lockDepth)
        {
            m_lockDepth = p_lockDepth;
        }

        public boolean entryShouldBeLocked()
        {
            // Any non-zero depth, including a negative one, marks the entry for locking; the
            // default of 0 means check only.
            return m_lockDepth!=0;
        }

        public boolean entryExists()
        {
            return null!=m_entryInstance;
        }

        public DirectoryEntry getEntryInstance()
        {
            return m_entryInstance;
        }

        public void setEntryInstance(DirectoryEntry p_entryInstance)
        {
            m_entryInstance = p_entryInstance;
        }

        private String m_entryFullPath = null;
        private VirtualServer m_virtualServer = null;
        private int m_lockDepth = 0;

        // The found entry, or null if the entry does not exist or was not looked up yet.
        private DirectoryEntry m_entryInstance = null;

    }

    /**
     * Used only to capture the current stack trace for logging.
     */
    private static class LoggingException extends BridelinException
    {
    }

    /**
     * TreeMap rather than HashMap, because iteration order is the lock order and the
     * parent-before-child order that statusHasChanged relies on.
     */
    Map<String, OneEntryStatus> m_sortedEntryMap = new TreeMap<String, OneEntryStatus>();

    static
    {
        // Registers this class's version string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/StatusOfEntriesToLock.java#4 $");
    }
}
