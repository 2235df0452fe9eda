package com.bridelin.storageServer.download;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.HashMap;

/**
 * An operation used to check for bandwidth quota. Operates on files that 
 * are in a directory that user wants to download and on a parent directory of that directory.
 * If quota is exceeded it throws BandwidthExceededException.
 *
 */
public class BandwidthCheckOperation extends BatchedFileSystemOperation 
{
    public BandwidthCheckOperation(VirtualServer p_virtualServer)
    {
        m_virtualServer = p_virtualServer;
    }
    

    
    @Override
    public String getOperationNameForLogging()
    {
        return "BigZIP check bandwidth";
    }
 
    /**
     * Does operation on a file being processed (file or directory)
     * @param p_entry The file or directory being processed
     * @param p_direction TraversingDirection DOWN on files and directories and UP on directories
     * @param p_context
     */
    @Override
    public void doOperationOnOneEntry(final FileSystemEntry p_entry, final BatchedFileSystemOperation.TraversingDirection p_direction,
            final Context p_context) throws BridelinException
    {
        if (p_direction == BatchedFileSystemOperation.TraversingDirection.TR_DOWN)
        {
            if (p_entry instanceof FileSystemFile) //this entry is file: add quota to quota map for this directory
            {
                // The parent must already be in the map from its own downward visit, or
                // increaseQuota fails while unboxing null.
                increaseQuota(FileSystemUtil.getParentFullName(p_entry.getName()), ((FileSystemFile)p_entry).getSizeOfFileVersion());
            }
            else if (p_entry instanceof FileSystemDirectory) //this entry is new directory: add it to quota map
            {
                // Starts this directory's total at zero. The upward visit later checks that total
                // and then rolls it into the parent.
                m_directories.put(p_entry.getName(), 0L); //put zero quota
            }
            else if (p_entry instanceof FileSystemNullResource) //this entry is not directory nor file: do nothing
            {
                //do nothing
            }
            else //should never come to this
            {
                throw new StorageServerException("Unknown entry type", p_context);
            }
        }
        else  //traversing UP: get used quota for this directory, test if over quota, add to parent dir. quota
        {
            //directory has to be among memorized directories
            if (m_directories.get(p_entry.getName()) == null) 
            {
                throw new StorageServerException("Directory " + p_entry.getName() + " was not found among stored down processed directories.",
                        p_context);
            }
            long l_currentDirSize = m_directories.get(p_entry.getName());
            if (isBandwidthExceeded(p_entry.getName(), l_currentDirSize, p_context))
            {
                throw new BandwidthExceededException("BANDWIDTH_EXCEEDED", p_context);
            }
            // Child totals are removed as their upward visit ends, so a size of one means only the
            // top directory is left. Its total is not passed on, because the parent was never
            // recorded.
            if (m_directories.size() > 1) //if not top directory (so, there are more directories in list), add quota to its parent
            {
                increaseQuota(FileSystemUtil.getParentFullName(p_entry.getName()), l_currentDirSize);
            }
            // Removing the entry here keeps the map to directories on the current path, which is
            // what makes the size test above work.
            m_directories.remove(p_entry.getName());
        }
    }

    /**
     * Returns DOWN_AND_UP.  
     * @return BatchedFileSystemOperator.TraversalType.DOWN_AND_UP
     */
    @Override
    public BatchedFileSystemOperator.TraversalType getOperationTraversalType()
    {
        return BatchedFileSystemOperator.TraversalType.DOWN_AND_UP;
    }
    
    /**
     * Returns number of directories with recorded quota size
     */
    int getStoredDirectoriesCount()
    {
        return m_directories.size();
    }
    
    private VirtualServer m_virtualServer = null;
    private HashMap<String, Long> m_directories = new HashMap<String, Long>(); //Map "directoryName" => "quota for this directory"
    
    /**
     * Tests if quota for directory is exceeded.
     */
    private boolean isBandwidthExceeded(String p_dirName, Long p_quotaNeeded,
                                               Context p_context)
            throws BridelinException 
    {
        // A quota of zero or less again means no limit. Unlike Archive, an empty total is still
        // checked against usage already recorded.
        if ((Parameters.getBandwidthLimitsEnabled() == 1
             || Parameters.getBandwidthLimitsEnabled() == 3))
        {
            long l_bandwidthUsed = ((ContextImpl)p_context).getBandwidthUsedThisPeriod(m_virtualServer, p_dirName);
            long l_bandwidthQuota = ((ContextImpl)p_context).getApplicableBandwidthQuota(m_virtualServer, p_dirName);

            if (l_bandwidthQuota > 0 && (l_bandwidthUsed + p_quotaNeeded > l_bandwidthQuota))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds quota to the quota variable of a specific folder
     * @param p_directoryName directory to which the quota is added 
     * @param p_addToQuota quota to add to directory quota
     */
    private void increaseQuota(String p_directoryName, long p_addToQuota)
    {
        Long l_quota = m_directories.get(p_directoryName);
        // Removing before the put has no effect on the result; put alone would replace the value.
        m_directories.remove(p_directoryName);
        // Fails while unboxing if the directory was never recorded.
        l_quota += p_addToQuota;
        m_directories.put(p_directoryName, l_quota);
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/download/BandwidthCheckOperation.java#5 $");
    }
}
