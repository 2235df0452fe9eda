package com.bridelin.storageServer.download;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

/**
 * An operation that traverses downward over the resources being processed and
 * adds files to archive
 * 
 */
public class ArchiveEntryOperation extends BatchedFileSystemOperation 
{
    public ArchiveEntryOperation(Archive p_archive, String p_workingDir)
    {
        m_archive = p_archive;
        m_workingDir = p_workingDir;
    }
    
    @Override
    public String getOperationNameForLogging()
    {
        return "BigZIP creating archive";
    }
    
    /**
     * Does operation on a file being processed (adds it to archive)
     * @param p_entry The file or directory being processed
     * @param p_direction DOWN only
     * @param p_context 
     */
    @Override
    public void doOperationOnOneEntry(final FileSystemEntry p_entry, final BatchedFileSystemOperation.TraversingDirection p_direction,
            final Context p_context) throws BridelinException
    {
        if (p_direction == BatchedFileSystemOperation.TraversingDirection.TR_DOWN)
        {
            if (p_entry instanceof FileSystemFile)
            {
                try
                {
                    // Files are added as the traversal goes down; directories produce no entries
                    // of their own.
                    m_archive.addFileToArchive((FileSystemFile)p_entry, getFileNameForArchive((FileSystemFile)p_entry));
                }
                catch (Exception l_ex) 
                {
                    throw new StorageServerContextFreeException(
                            "Unexpected error when executing Archive.addFileToArchive() on entry " + p_entry.getName(), l_ex);
                }
            }
        }
        else 
        {
            // Only the downward pass is handled, in line with DOWN_ONLY below.
            throw new StorageServerContextFreeException("TraversingDirection UP is not supported by operation " + getOperationNameForLogging());
        }
    }

    /**
     * Returns DOWN_ONLY
     * @return BatchedFileSystemOperator.TraversalType.DOWN_ONLY
     */
    @Override
    public BatchedFileSystemOperator.TraversalType getOperationTraversalType()
    {
        return BatchedFileSystemOperator.TraversalType.DOWN_ONLY;
    }
    
    private Archive m_archive = null;
    private String m_workingDir = null;
    
    /**
     * Returns filename (without the m_workingDir directory if some was leading to p_file in the archive)
     * @param p_file file being added to archive
     */
    private String getFileNameForArchive(FileSystemFile p_file)
    {
        int l_prefixStrip = 0;
        //if no working directory or root, strip only the leading separator
        if (m_workingDir != null && m_workingDir.length() != 1) 
        {
            // Example: working dir "/a/b" and file "/a/b/c/d.txt" gives "c/d.txt". This assumes
            // every file lies under the working directory.
            l_prefixStrip = m_workingDir.length() + 1; //to get rid of the following separator too
        }
        else 
        {
            l_prefixStrip = 1; //to get rid of leading separator
        }
        // Names are cut by length only; the prefix itself is not compared.
        return p_file.getName().substring(l_prefixStrip);
    }
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/download/ArchiveEntryOperation.java#3 $");
    }
}
