package com.bridelin.webui;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.FindableEntriesFilter;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.BandwidthExceededException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.download.ArchiveEntryOperation;
import com.bridelin.storageServer.download.BandwidthCheckOperation;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webview.WebviewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class Download
{
    static
    {
        ClassVersionCache.addClass("$"
                + "Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webui/Download.java#3 $");
    }

    /**
     * Streams the selected entries to the client as one archive. Plain files selected directly are
     * added first, under the open context, after a per-file bandwidth check; any remaining
     * entries, typically folders, are then archived one at a time through batched operations.
     */
    protected static void doDownload(RequestData p_rd) throws Exception
    {
        // With nothing selected, the current view is shown again with a message, and no archive or
        // response body is started.
        if (p_rd.getActionFiles().size() < 1)
        {
            String l_messageName;
            if (p_rd.isRecordManagementSpace())
            {
                l_messageName = "MUST_CHECK_FILE_RM";
            }
            else
            {
                l_messageName = "MUST_CHECK_FILE";
            }
            WebuiServlet.printView(p_rd, p_rd.getEntryName(), l_messageName);
            return;
        }

        Context l_context = p_rd.getContext();
        String l_encoding = ServletUtil.getStringParameter(p_rd.getReq(), "jsp_charset", "UTF8");
        String l_workingDir = ServletUtil.getStringParameter(p_rd.getReq(), "workingdir", "/", l_encoding);
        boolean l_clientUsesWindowsOS = WebviewUtil.isWindowsOS(p_rd.getReq());
        FileSystemEntry l_workingDirEntry = FileSystem.getEntry(p_rd.getVirtualServer(), l_workingDir, false, l_context);
        // A file given as the working directory would make getFileNameForArchive strip the wrong
        // prefix, so its parent is used.
        if(l_workingDirEntry instanceof FileSystemFile)
        {
            //a non-directory shouldn't be passed as the working directory. Just use its parent if that happens
            l_workingDir = FileSystemUtil.getParentFullName(l_workingDir);
        }
        Vector<String> l_selectedEntries = p_rd.getActionFiles();

        //we need to make sure the proper encoding is used for directory (and file) names in the archive
        //Also, don't forget to roll back the transaction before batched operation!
        String l_archiveEncoding = "UTF-8";
        Locale l_locale = p_rd.getReq().getLocale();
        // Japanese Windows clients get MS932 entry names, so non-ASCII folder and file names
        // display correctly; every other client gets UTF-8.
        if(l_locale != null && l_locale.getLanguage().equals(new Locale("ja").getLanguage()) && l_clientUsesWindowsOS)
        {
            l_archiveEncoding = "MS932";
        }

        WebuiLog.logTrace("Download:70", "Encoding for directory (and file) name is " + l_archiveEncoding +
                ", OS is " + (l_clientUsesWindowsOS ? "windows" : "non-windows") +
                ", language is " + (l_locale != null ? l_locale.getLanguage() : "unknown"));

        // The batched operators run their own transactions and this context is rolled back further
        // down; an already dirty context would lose its pending changes there, so it fails fast
        // instead.
        if (((ContextImpl)l_context).isDirty())
        {
            throw new InternalException("Some changes were applied in the transaction before batched operation");
        }

        Properties l_userProperties = l_context.getProperties();
        String l_contextPath = p_rd.getReq().getContextPath();
        ServletContextConfigData l_contextConfigData = ServletContextConfigData.getServletContextConfig(l_contextPath);
        Archive l_archive = new Archive(p_rd.getRes(), l_archiveEncoding, TimeZone.getTimeZone(p_rd.getUser().getTimezoneCode()));

        String l_JSPPrefix = "/";
        String l_servletPath = p_rd.getReq().getServletPath();
        String l_servletName = Parameters.getWebUIServletName();
        // The JSP prefix is whatever precedes the servlet name in the servlet path, so error
        // redirects stay under the same mount. For example, "/a/b/servletName" gives "/a/b/".
        if(l_servletPath != null && l_servletName != null && l_servletPath.endsWith(l_servletName))
        {
            l_JSPPrefix = l_servletPath.substring(0, (l_servletPath.length() - l_servletName.length()));
        }

        // Do a small bandwidth quota check before beginning the archiving process to ensure that there
        // is at least enough bandwidth left to download the requested files. This is a rough estimate and will not
        // account for any content compression by the archive process.
        // First, create a vector to store the selected entries that have been added to the archive in this check.
        // We will remove these from the selected entries vector in a moment so they are not archived more than once.
        Vector<String> l_filesAlreadyArchived = new Vector<String>();
        for(String l_currEntry : l_selectedEntries)
        {
            FileSystemEntry l_entry = FileSystem.findEntry(p_rd.getVirtualServer(), l_currEntry, false, l_context);
            // Only plain files are checked here. Directories are skipped, and so are entries that
            // findEntry does not return, which are left for the batched pass.
            if(l_entry instanceof FileSystemFile)
            {
                // Get the quota from the perspective of the entry's parent directory.
                FileSystemDirectory l_dirParent = (FileSystemDirectory)FileSystem.findEntry(l_entry.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getName()), false, l_context);
                // This is a per-file estimate against the parent directory's quota. Files already
                // added in this loop are not counted toward the usage passed in.
                if(isBandwidthQuotaExceeded(l_dirParent, ((FileSystemFile)l_entry).getSizeOfFileVersion(), l_context))
                {
                    p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=BANDWIDTH_EXCEEDED");
                    
                    //release the input streams
                    try
                    {
                        // The redirect has already been sent, so finish is called only to release
                        // the streams of files added so far, and any error it raises is ignored.
                        l_archive.finish(p_rd.getRes());
                    }
                    catch(Exception l_exc)
                    {
                    }
                    return; // Do not allow the download as it will exceed the quota.
                }
                else
                {
                    l_archive.addFileToArchive( (FileSystemFile) l_entry, getFileNameForArchive( (FileSystemFile) l_entry,
                        l_workingDir));
                    l_filesAlreadyArchived.add(l_currEntry);
                }
            }
        }
        // Remove the selected entries that have already been added to the archive so we don't archive them more than once.
        for(String l_alreadyArchivedEntry : l_filesAlreadyArchived)
        {
            // Files added above are removed from the request's own vector, so only the entries
            // that still need a batched pass are left.
            l_selectedEntries.remove(l_alreadyArchivedEntry);
        }

        // The context must be rolled back before the batched operations start. Setting it to null
        // keeps it from being reused afterwards.
        l_context.rollbackContext();
        l_context = null;

        for (String l_currEntry : l_selectedEntries)
        {
            WebuiLog.logTrace("Download:95", "We think this filename is " + l_currEntry);
            // Fresh operation objects are built for each entry, so no state from a previous entry
            // carries over.
            BandwidthCheckOperation l_bandwidthCheckOperation = new BandwidthCheckOperation(p_rd.getVirtualServer());
            ArchiveEntryOperation l_archiveOperation = new ArchiveEntryOperation(l_archive, l_workingDir);
            OperationResult l_archiveResult = null;
            try
            {
                l_archiveResult = addEntryToArchive(l_bandwidthCheckOperation, l_archiveOperation, l_currEntry, p_rd.getUser(), l_userProperties, l_contextConfigData, p_rd.getVirtualServer());
            }
            catch(BridelinException l_ex)
            {
                XSSLog.logException(19, "Download:161", l_ex);
                //release the input streams
                try
                {
                    l_archive.finish(p_rd.getRes());
                }
                catch(Exception l_exc)
                {
                }
                p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=XM_ERROR_ARCHIVING_FAILURE");
                return;
            }
            // On the first failure a redirect is sent and the loop stops. The final finish still
            // runs to close the archive and release its streams.
            if(!l_archiveResult.isSuccess())
            {
                l_archiveResult.logWhenUnsuccessfulAndNotLogged();
                switch (l_archiveResult.getResultType())
                {
                    case UNLOCKING_FAILURE:
                        p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=XM_ERROR_BATCHED_UNLOCKING_FAILURE");
                        break;
                    case CHANGED_TREE_WHILE_LOCKING:
                    case CHANGED_TREE_WHILE_OPERATING:
                        p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=XM_ERROR_ARCHIVING_CHANGED_TREE");
                        break;
                    default:
                        if (l_archiveResult.getExceptionThrown() instanceof BandwidthExceededException)
                        {
                            p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=BANDWIDTH_EXCEEDED");
                        }
                        else
                        {
                            p_rd.getRes().sendRedirect(l_JSPPrefix + "/xythoswfs/error.action?externalErrorMessage=XM_ERROR_ARCHIVING_FAILURE");
                        }
                }

                //we will call finish anyway

                break;
            }
        }

        l_archive.finish(p_rd.getRes());
    }

    /**
     * Runs a bandwidth check followed by the archive step over the entry's subtree. Both steps
     * always roll back, and locking uses LOCK_WITHOUT_FAIL.
     */
    static OperationResult addEntryToArchive(BandwidthCheckOperation p_bandwidthCheckOperation, ArchiveEntryOperation p_archiveOperation, String p_currEntryName, UserBase p_user, Properties p_userProperties, ContextConfigData p_contextConfigData, VirtualServer p_server) throws BridelinException
    {
        BatchedOperationConfig l_bandwidthCheckConfig = new BatchedOperationConfig(p_bandwidthCheckOperation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_ROLLBACK, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
        BatchedOperationConfig l_archiveEntryConfig = new BatchedOperationConfig(p_archiveOperation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_ROLLBACK, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
        // Set the same filter to both operations in order to prevent the situation when an entry was deleted between
        // the two checks.
        FindableEntriesFilter l_filter = new FindableEntriesFilter();
        l_bandwidthCheckConfig.setFilter(l_filter);
        l_archiveEntryConfig.setFilter(l_filter);
        List<BatchedOperationConfig> l_operationConfigList = new ArrayList<BatchedOperationConfig>();
        l_operationConfigList.add(l_bandwidthCheckConfig);
        l_operationConfigList.add(l_archiveEntryConfig);
        BatchedFileSystemOperator l_archiveOperator = new BatchedFileSystemOperator(l_operationConfigList, p_currEntryName, p_server, p_user, p_userProperties, p_contextConfigData, BatchedFileSystemOperator.LockingPolicy.LOCK_WITHOUT_FAIL, 7);
        return l_archiveOperator.doOperation();
    }

    /**
     * @param p_workingDir    The current directory. If it is null or "/" then we just want the full file name
     * @return                The file name as it should appear in the archive
     */
    private static String getFileNameForArchive(FileSystemFile p_file, String p_workingDir)
    {
        int l_prefixStrip;
        // A working directory of null or one character, the root "/", strips only the leading
        // slash. For example, "/a/b.txt" becomes "a/b.txt".
        if(p_workingDir == null || p_workingDir.length() == 1)
        {
            l_prefixStrip = 1;
        }
        else
        {
            // Also want to strip off the extra slash when working directory and the file name component are concatenated
            l_prefixStrip = p_workingDir.length() + 1;
        }
        String l_filename = p_file.getName().substring(l_prefixStrip);

        WebuiLog.logTrace("Download:150", "Working directory's name is " + p_workingDir + ". Filename is " + p_file.getName() + ". We think the truncated filename is " + l_filename);
        return l_filename;
    }

    /**
     * @param l_dirParent   The file's parent directory entry
     * @param l_quotaNeeded The size of the requested quota for more bandwidth
     * @param p_context     The context to be used for getting the sender's bandwidth quota
     * @return              <code>true</code> if the file would exceed the quota if it were downloaded to the client <code>false</code> otherwise
     * @throws BridelinException if the bandwidth usage or quota could not be determined
     */
    private static boolean isBandwidthQuotaExceeded(FileSystemDirectory l_dirParent, long l_quotaNeeded, Context p_context) throws BridelinException
    {
        // Limits are enforced only when the bandwidth setting is 1 or 3. A zero-byte request never
        // counts as exceeding the quota.
        if(   ((Parameters.getBandwidthLimitsEnabled() == 1) || (Parameters.getBandwidthLimitsEnabled() == 3))
           && l_quotaNeeded != 0)
        {
            long l_bandwidthUsed = BandwidthAdministrator.getPeriodBandwidthUsed(l_dirParent, p_context);
            long l_bandwidthQuota = BandwidthAdministrator.getApplicableBandwidthQuota(l_dirParent, p_context);
            // A quota of zero or less means no limit. The quota counts as exceeded only when usage
            // plus the requested size goes strictly above it.
            if((l_bandwidthQuota > 0) && ((l_bandwidthUsed + l_quotaNeeded) > l_bandwidthQuota))
            {
                return true;
            }
        }
        return false;
    }
}
