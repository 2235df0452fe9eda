package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;

import java.sql.Timestamp;

/**
 * Implementation of a verification filter based on the last modification date of the file system 
 * entities.
 *
 */
public class ModificationDateVerificationFilter implements VerificationFilter
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/ModificationDateVerificationFilter.java#2 $");
    }
    
    /**
     * Enum to identify which type of entries of the index should be verified.
     */
    public enum FileSet
    { YOUNGER, OLDER };
    
    /**
     * Factory method.
     * @param p_timestamp - modification date threshold for verification
     * @param p_set - indicates if entries younger or older than the given timestamps should
     * be verified
     * @return a new VerificationFilter instance.
     */
    public static VerificationFilter getFilterInstance(Timestamp p_timestamp, FileSet p_set)
    {
        return new ModificationDateVerificationFilter(p_timestamp, p_set);
    }
    
    /**
     * Verify the entry if its last modification date is older (or younger) than the given timestamp.
     */
    @Override
    public boolean shouldVerify(FileSystemEntry p_entry, Context p_context) throws BridelinException
    {
        // A null entry is never verified.
        if (p_entry == null) return false;
        
        // The entry's last update timestamp must not be null, since after and before are called on
        // it.
        Timestamp l_entryTimestamp = p_entry.getLastUpdateTimestamp();
        // Both comparisons are strict, so an entry whose timestamp equals the threshold is never
        // verified for either set. A null m_set matches neither branch.
        if (FileSet.YOUNGER.equals(m_set) && l_entryTimestamp.after(m_timestamp))
            return true;
        else if (FileSet.OLDER.equals(m_set) && l_entryTimestamp.before(m_timestamp))
            return true;
        
        return false;
    }
    
    private ModificationDateVerificationFilter(Timestamp p_timestamp, FileSet p_set)
    {
        m_timestamp = p_timestamp;
        m_set = p_set;
    }

    private FileSet m_set;
    private Timestamp m_timestamp;
}
