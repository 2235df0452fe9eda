/*
 * Builds a ZIP archive for a download from a list of entry paths on a virtual server, and returns
 * a LargeOperationResult that reports success, failure or unlock problems. archiveDirectoryEntries
 * first resolves every path under one user context. It adds the plain files to the Archive in one
 * batch and then commits that context, or rolls it back on any early exit. Every remaining path is
 * treated as a directory and handed to addDirectoryToArchive, which walks it with a
 * BatchedFileSystemOperator that runs a bandwidth check and then the archive-entry operation. The
 * archive is finished only after all files and directories were added.
 */
package com.bridelin.storageServer.download;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.BatchedProcessingUtils;
import com.bridelin.fileSystem.batchedProcessing.FindableEntriesFilter;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.InvalidNullResourceOperationException;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationResult;
import com.bridelin.storageServer.api.batchedProcessing.ZipOutput;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class ZipCreator
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/download/ZipCreator.java#11 $");
    }


    /**
     * Creates a ZIP file from the list of relative paths that are passed in.
     *
     */
    public static LargeOperationResult archiveDirectoryEntries(List<String> p_actionEntries, String p_workingDir, VirtualServer p_virtualServer, String p_archiveEncoding, ZipOutput p_zipOutput, UserBase p_user, Properties p_userProperties, ContextConfigData p_contextConfigData)
    {

        // An empty list fails at once, before any archive or context is created, with an empty
        // string as the reported entry name.
        if (p_actionEntries.size() < 1)
        {
            return BatchedProcessingUtils.createFailureResultAndLogTrace(null, "", "ZipCreator:45", "No entries for archiving specified.", false);
        }

        // Make a copy of the list, as this may later be changed:
        List<String> l_toArchive = new ArrayList<String>(p_actionEntries.size());
        // The copy is later reused as the directory list and has the file paths removed from it,
        // so the caller's list is left as it was.
        l_toArchive.addAll(p_actionEntries);

        // Create archive:
        //sets user's timezone and such for the file sent to client
        Archive l_newArchive;
            
        try
        {
            // The user's timezone code is passed to the archive; java.util.TimeZone falls back to
            // GMT for an ID it does not recognise rather than throwing.
            l_newArchive = new Archive(p_zipOutput, p_archiveEncoding, TimeZone.getTimeZone(p_user.getTimezoneCode())); 
        }
        catch (BridelinException l_cfe)
        {
            return BatchedProcessingUtils.createFailureResultAndLogTrace(l_cfe, "", "ZipCreator:54", "Creating archive failed.", false);
        }

        // Add files and create a list of directories:
        Context l_context = null;
        List<String> l_directoriesToArchive = null;
        List<String> l_filesToArchive = new ArrayList<String>();
        // This try/finally makes sure the file-phase context is rolled back on every early return
        // below, unless it was committed and set to null first.
        try
        {
            try
            {
                // If creation fails, l_context stays null, so the finally block has nothing to
                // roll back.
                l_context = ContextFactory.create(p_user,p_userProperties);
            }
            catch (BridelinException p_xe)
            {
                return BatchedProcessingUtils.createFailureResultAndLogTrace(p_xe, "", "ZipCreator:65", "Context creation failed.", false);
            }
            l_context.setContextConfigData(p_contextConfigData); // preserve context config data

            for (String l_entryName : l_toArchive)
            {
                FileSystemEntry l_entry = null;
                // Check if entry exists:
                try
                {
                    // No file has been added to the archive yet at this point, because files are
                    // only collected in this loop and are added in one call after it.
                    l_entry = FileSystem.getEntry(p_virtualServer, l_entryName, false, l_context);
                }
                catch (BridelinException l_xe)
                {
                    return BatchedProcessingUtils.createFailureResultAndLogTrace(l_xe, l_entryName, "ZipCreator:76", "Getting entry failed.", false);
                }
                if (l_entry == null)
                {
                    return BatchedProcessingUtils.createFailureResultAndLogTrace(null, l_entryName, "ZipCreator:80", "Entry could not be found.", false);
                }
                    
                if (l_entry instanceof FileSystemNullResource)
                {
                	return BatchedProcessingUtils.createFailureResultAndLogTrace(new InvalidNullResourceOperationException(p_virtualServer, l_entryName, l_context), l_entryName, "ZipCreator:127", "Cannot add FileSystemNullResource to ZIP.", false);
                }
                else if (l_entry instanceof FileSystemFile)
                {
                    // An entry that is neither a null resource nor a file is not collected here,
                    // so it ends up in the directory list.
                    l_filesToArchive.add(l_entryName);
                }
                // Directories are handled after the files.
            }

            // Create list of directories:
            l_directoriesToArchive = l_toArchive;
            // Example: for [a.txt, docs, b.txt] where both .txt entries are files, the list
            // becomes [docs]; removeAll drops every occurrence of a file path, so duplicates of a
            // file path vanish too.
            l_directoriesToArchive.removeAll(l_filesToArchive);

            // Add files to archive:
            if (!l_filesToArchive.isEmpty())
            {
                try
                {
                    l_newArchive.addFilesToArchive(l_filesToArchive, p_virtualServer, l_context);
                }
                catch (BridelinException p_xe)
                {
                    return BatchedProcessingUtils.createFailureResultAndLogTrace(p_xe, "", "ZipCreator:94", "Adding files to archive failed.", false);
                }
                // Files have been added to this archive, so it needs to be finish()ed after we're done with this.

                try
                {
                    // Committing and then nulling the context makes the finally block skip its
                    // rollback; when there were no files, the context is rolled back in the
                    // finally block instead.
                    l_context.commitContext();
                    l_context = null; // Remove stale reference.
                }
                catch (BridelinException p_xe)
                {
                    return BatchedProcessingUtils.createFailureResultAndLogTrace(p_xe, "", "ZipCreator:100", "Context rollback failed.", false);
                }
            }
        }
        finally
        {
            if (l_context != null)
	        {
    		    try
                {
                    // Reached after any early return or exception in the file phase, and also on
                    // the normal path when no files were added; a rollback failure is only logged,
                    // so it does not replace the result being returned.
                    l_context.rollbackContext();
                }
                catch (BridelinException l_e)
                {
                    XSSLog.logException(0, "somewhere", "Rollback failed", l_e);
                }
                l_context = null; // Remove stale reference.
    	    }
        }

        // Add each directory individually:
        boolean l_unlockOfSafetyLockFailed = false;
        // Each directory is processed by its own batched operator, built from the user and
        // properties rather than from the file-phase context, which is closed by this point.
        if (!l_directoriesToArchive.isEmpty())
        {
            for (String l_directoryName : l_directoriesToArchive)
            {
                OperationResult l_archiveResult = null;
                try
                {
                    l_archiveResult = addDirectoryToArchive(l_newArchive, l_directoryName, p_workingDir, p_virtualServer, p_user, p_userProperties, p_contextConfigData);
                }
                catch(BridelinException l_cfe)
                {
                    return BatchedProcessingUtils.createFailureResultAndLogTrace(l_cfe, l_directoryName, "ZipCreator:124", "Adding directory to archive failed.", true);
                }

                // The first failing directory stops the loop, and its OperationResult is converted
                // to the API result type.
                if(!l_archiveResult.isSuccess())
                {
                    return BatchedProcessingUtils.createApiResult(l_archiveResult);
                }

                // Operation may be a success, but has remembered some unlocking failures to report later.
				if (l_archiveResult.getResultType() == OperationResult.OperationResultType.UNLOCKING_FAILURE || l_archiveResult.unlockMayBeNeeded())
				{
					l_unlockOfSafetyLockFailed =  true;
				}

            }
        }
        try
        {
            // Reached only when every file and directory was added without an early return.
            l_newArchive.finish();
        }
        catch (StorageServerContextFreeException l_cfe)
        {
            return BatchedProcessingUtils.createFailureResultAndLogTrace(l_cfe, "", "ZipCreator:137", "Closing archive failed.", l_unlockOfSafetyLockFailed);
        }

        // The counts come from the two lists, so a path given twice is counted twice.
        if (XSSLog.m_bLargeOperationsTrace)
        {
            XSSLog.log(54, "ZipCreator:141", "Added " + l_directoriesToArchive.size() + " directories and " + l_filesToArchive.size() + " files to archive.");
        }

        return BatchedProcessingUtils.createSuccessResult(false, l_unlockOfSafetyLockFailed);
    }


    /**
     * Adds the given directory and all of its (recursive) children to the given archive using the specified user context.
     *
     */
    private static OperationResult addDirectoryToArchive(Archive p_archive, String p_directoryName, String p_workingDir, VirtualServer p_virtualServer, UserBase p_user, Properties p_userProperties, ContextConfigData p_contextConfigData) throws StorageServerContextFreeException
    {
        // A new pair of operations is built for every directory, and both are bound to the same
        // archive and working directory.
        BandwidthCheckOperation l_bandwidthCheckOperation = new BandwidthCheckOperation(p_virtualServer);
        ArchiveEntryOperation l_archiveOperation = new ArchiveEntryOperation(p_archive, p_workingDir);

        // The bandwidth check always rolls back while the archive operation always commits, and
        // both target files as well as folders.
        BatchedOperationConfig l_bandwidthCheckConfig = new BatchedOperationConfig(l_bandwidthCheckOperation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_ROLLBACK, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
        BatchedOperationConfig l_archiveEntryConfig = new BatchedOperationConfig(l_archiveOperation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);

        // One filter instance is shared by both configurations.
        FindableEntriesFilter l_filter = new FindableEntriesFilter();
        l_bandwidthCheckConfig.setFilter(l_filter);
        l_archiveEntryConfig.setFilter(l_filter);

        // The bandwidth check is placed before the archive operation in the list given to the
        // operator.
        List<BatchedOperationConfig> l_operationConfigList = new ArrayList<BatchedOperationConfig>();
        l_operationConfigList.add(l_bandwidthCheckConfig);
        l_operationConfigList.add(l_archiveEntryConfig);

        BatchedFileSystemOperator l_archiveOperator = new BatchedFileSystemOperator(l_operationConfigList, p_directoryName, p_virtualServer, p_user, p_userProperties, p_contextConfigData, BatchedFileSystemOperator.LockingPolicy.LOCK_WITHOUT_FAIL, 7);

        // The result is returned unchanged to the calling loop, which checks its success and
        // unlock status.
        return l_archiveOperator.doOperation();
    }

} // ZipCreator
