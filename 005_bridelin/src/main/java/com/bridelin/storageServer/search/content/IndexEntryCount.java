/*
 * Reports, for one index slice, how many indexed documents and how many database entries belong to
 * each directory, as rows of a table written through an ApirunTableLogger. Each public method
 * first checks that search is working and prints a header with the slice id and its on-disk size.
 * The counting then takes one of three paths: a batched depth-1 operation over one directory's
 * immediate children, a direct pass over every top-level directory of every virtual server, or a
 * scan of every document in the index grouped by top-level directory and split by whether the
 * slice covers it. Database lookups run under an admin context that is committed after the closing
 * rows are logged and rolled back in a finally block if anything threw first. The first two paths
 * end with printSummary, which compares the counted entries with the index's total document count.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.TopLevelDirectoryIterator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.document.IndexedDocument;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.storageServer.search.content.index.NumberOfSubentriesOperation;
import com.bridelin.storageServer.search.content.index.ProgressCounter;
import com.bridelin.util.ApirunTableLogger;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class IndexEntryCount {

    /**
     * Divisor for bytesToMegabytes; integer division truncates, so 3,145,727 bytes gives 2 MB, not
     * 3.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    
	static {
		// Runs once when the class is loaded and registers its identifier string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexEntryCount.java#3 $");
	}

    public IndexEntryCount() {

    }

    /**
     * List index entry count and database entry count for immediate children of given directory.
     * 
     * @param p_targetSlice       Index slice to be processed.
     * @param p_entryPath         Path for the entry in question.
     * @param p_virtualServerName Name of the virtual server holding the entry.
     * @param p_script            Apirun table logger.
     * @param p_logProgress       Report progress.
     */
    @SuppressWarnings("unused")
    public void listDirectoryIndexEntries(IndexSlice p_targetSlice, String p_entryPath,
                                          String p_virtualServerName, ApirunTableLogger p_script,
                                          boolean p_logProgress) throws BridelinException {

        // Checked before the header or any context is created, so an unavailable index produces no
        // output at all.
        if (!ContentSearchFactory.isSearchWorking()) {
            throw new InternalException("Search index directory is not avaiable at the moment, check if it can be accessed and try later.");
        }

        // The header is logged before any lookup, so a later failure, such as an unknown virtual
        // server, leaves a header with no rows.
        printHeader(p_targetSlice, p_script);
                
        // Assumes the slice is an IndexSliceImpl; any other IndexSlice implementation makes this
        // cast throw ClassCastException.
        LuceneDriver l_driver = ((IndexSliceImpl) p_targetSlice).getLuceneDriver();
        
        Context l_adminContext = null;
        
        try {

            // From here on every exit either commits this context at the end or rolls it back in
            // the finally block.
            l_adminContext = AdminUtil.getContextForAdmin("listDirectoryIndexEntries");

            VirtualServer l_vServer = VirtualServer.find(p_virtualServerName);
            if (l_vServer == null) {
                throw new InternalException("Virtual server " + p_virtualServerName + " not found.");
            }

            FileSystemEntry l_entry = FileSystem.findEntry(l_vServer, p_entryPath, false, l_adminContext);
            if (l_entry == null) {
                throw new InternalException("Directory " + p_entryPath + " not found.");
            }
            
            // Rejects files before the lookup below, whose result is cast to FileSystemDirectory.
            if (!(l_entry instanceof FileSystemDirectory)) {
                throw new InternalException(p_entryPath + " is not a directory.");
            }
            
            FileSystemDirectory l_startingDirectory = (FileSystemDirectory) FileSystem.findEntry(l_vServer, p_entryPath, 
                                                                                                false, l_adminContext);
            // Get immediate childrens' count first
            int l_immediateChildrenCount = l_startingDirectory.getNumberReadableImmediateChildren();
            // Total number of documents in the index
            long l_allDocsCount = l_driver.getTotalNumberOfDocuments();

            // With progress logging, the operation gets a ProgressCounter sized to the readable
            // immediate children; without it, the operation is built without a counter.
            NumberOfSubentriesOperation l_operation = null;
            if (p_logProgress) {
                ProgressCounter l_counter = new ProgressCounter(l_immediateChildrenCount, 5);
                l_operation = new NumberOfSubentriesOperation(l_driver, p_script, l_counter);
            } else {
                l_operation = new NumberOfSubentriesOperation(l_driver, p_script);
            }
            // ALWAYS_ROLLBACK suits a read-only count, and DEPTH_1 limits the walk to the starting
            // directory's immediate children, both files and folders.
            BatchedOperationConfig l_operationConfig  = new BatchedOperationConfig(l_operation, 
                                                                                   BatchedFileSystemOperator.CommitPolicy.ALWAYS_ROLLBACK,
                                                                                   BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS, 
                                                                                   BatchedFileSystemOperator.Depth.DEPTH_1, 5000L);
            l_operationConfig.ignoreDirectoryTreeChanges();
            // Create operator
            BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig,
                                                                                 l_startingDirectory.getName(),
                                                                                 l_startingDirectory.getVirtualServer(),
                                                                                 l_adminContext.getContextUser(),
                                                                                 l_adminContext.getProperties(),
                                                                                 l_adminContext.getContextConfigData(),
                                                                                 BatchedFileSystemOperator.LockingPolicy.NO_LOCKING,
                                                                                 16); 
            // Runs l_operation over the children with no locking; the operation was given p_script
            // and the driver, and its totals are read once this returns.
            l_operator.doOperation();
         
            // Totals accumulated inside the operation across all children it was run on.
            long l_totalIndexSize = l_operation.getTotalIndexSize();
            long l_totalDbSize    = l_operation.getTotalDBSize();
           
            printSummary(l_totalIndexSize, l_totalDbSize, l_allDocsCount, p_script);
            
            // Clearing the reference after the commit is what stops the finally block from rolling
            // back a committed context.
            l_adminContext.commitContext();
            l_adminContext = null;
        } finally {
            // Reached with a non-null context only when an exception escaped before the commit.
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Lists counts for every top-level directory across all virtual servers, calling the
     * subentries operation on each directory directly instead of through a batched operator.
     */
    @SuppressWarnings("unused")
    public void listRootIndexEntries(IndexSlice p_targetSlice, ApirunTableLogger p_script,
                                     boolean p_logProgress) throws BridelinException {
        if (!ContentSearchFactory.isSearchWorking()) {
            throw new InternalException("Search index directory is not avaiable at the moment, check if it can be accessed and try later.");
        }
        
        printHeader(p_targetSlice, p_script);
        
        LuceneDriver l_driver = ((IndexSliceImpl) p_targetSlice).getLuceneDriver();

        Context l_adminContext = null;
        try {
            // Opened before the top-level directories are listed, because the iterator needs a
            // context for both hasNext and next.
            l_adminContext = AdminUtil.getContextForAdmin("listRootIndexEntries");
            // All documents count
            long l_allDocsCount = l_driver.getTotalNumberOfDocuments();
            long l_totalIndexSize = 0;
            long l_totalDbSize    = 0;

            // All top-level directories are collected up front so their count is known before the
            // ProgressCounter is built.
            VirtualServer[] l_virtualServers = VirtualServer.findVirtualServers();
            TopLevelDirectoryIterator l_iterator = new TopLevelDirectoryIterator(Arrays.asList(l_virtualServers));
            List<FileSystemDirectory> l_allTlds = new ArrayList<FileSystemDirectory>();
            while (l_iterator.hasNext(l_adminContext)) {
                FileSystemDirectory l_directory = l_iterator.next(l_adminContext);
                l_allTlds.add(l_directory);
            }
            
            ProgressCounter l_counter = new ProgressCounter(l_allTlds.size(), 20);
            long l_entriesProcessed = 0;
            // Get number  of subentries for each directory
            NumberOfSubentriesOperation l_op = new NumberOfSubentriesOperation(l_driver, p_script);
            
            // One operation instance is reused for every directory, so its totals keep
            // accumulating across the loop.
            for (FileSystemDirectory l_directory : l_allTlds) {
                l_op.doOperationOnOneEntry(l_directory, BatchedFileSystemOperation.TraversingDirection.TR_DOWN, l_adminContext);
                l_entriesProcessed += 1;
                
                // The && skips the counter entirely when progress logging is off.
                if (p_logProgress && l_counter.loggingPercentageReached(l_entriesProcessed)) {
                    StringBuilder l_message = new StringBuilder("Processed ");
                    l_message.append(l_counter.getProcessedInPercent(l_entriesProcessed));
                    l_message.append("%.");

                    p_script.logToConsole(l_message.toString());
                }
            }

            // Adding to zero leaves these equal to the operation's accumulated totals over all
            // top-level directories.
            l_totalIndexSize += l_op.getTotalIndexSize();
            l_totalDbSize    += l_op.getTotalDBSize();
           
            printSummary(l_totalIndexSize, l_totalDbSize, l_allDocsCount, p_script);
            
            l_adminContext.commitContext();
            l_adminContext = null;
        } finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }
    
    /**
     * Scans every document in the index without file system access, counts documents per top-level
     * directory, then looks up database counts only for directories the slice covers.
     */
    @SuppressWarnings("unused")
    public void listAllIndexEntries(IndexSlice p_targetSlice, ApirunTableLogger p_script,
                                    boolean p_logProgress) throws BridelinException {

        if (!ContentSearchFactory.isSearchWorking()) {
            throw new InternalException("Search index directory is not avaiable at the moment, check if it can be accessed and try later.");
        }

        printHeader(p_targetSlice, p_script);
        
        LuceneDriver l_driver = ((IndexSliceImpl) p_targetSlice).getLuceneDriver();

        // Keyed by top-level directory plus virtual server; values are document counts, kept apart
        // for paths the slice covers and paths it does not.
        Map<IndexingPath, Integer> l_coveredTlds   = new HashMap<IndexingPath, Integer>();
        Map<IndexingPath, Integer> l_uncoveredTlds = new HashMap<IndexingPath, Integer>();
        List<Integer>              l_invalidDocumentIds = new ArrayList<Integer>();

        // Paging starts at document number 0 and fetches up to 100 documents per call.
        int l_counter = 0;
        int l_batchSize = 100;
        IndexedDocumentBatch l_batch = l_driver.getDocumentsInRange(l_counter, l_batchSize, false);
        Set<IndexedDocument> l_documents = l_batch.getDocuments();
        // The scan stops at the first batch that comes back with no documents.
        while (!l_documents.isEmpty()) {
            for (IndexedDocument l_doc : l_documents) {
                // A document needs a non-blank full path and a virtual server to be grouped;
                // otherwise only its document number is kept.
                if (StringUtils.isNotBlank(l_doc.getFullPath()) 
                        && (l_doc.getVirtualServer() != null)) {
                    String l_tldName = FileSystemUtil.getTopLevelDirectory(l_doc.getFullPath());
                    IndexingPath l_indexingPath = new IndexingPath(l_tldName, l_doc.getVirtualServer());
                    // Coverage decides which of the two maps the document is counted in.
                    boolean l_covered = p_targetSlice.covers(l_indexingPath);

                    // Read-increment-store on a boxed Integer: the first document under a
                    // directory stores 1, the third stores 3, and put replaces the previous value.
                    Integer l_tldEntriesCount = (l_covered) ? l_coveredTlds.get(l_indexingPath)
                                                            : l_uncoveredTlds.get(l_indexingPath);
                    if (l_tldEntriesCount == null) {
                        l_tldEntriesCount = 1;
                    } else {
                        l_tldEntriesCount ++;
                    }
                
                    if (l_covered) {
                        l_coveredTlds.put(l_indexingPath, l_tldEntriesCount);
                    } else {
                        l_uncoveredTlds.put(l_indexingPath, l_tldEntriesCount);
                    }
                } else {
                    l_invalidDocumentIds.add(l_doc.getDocumentNumber());
                }        
            }
            // The next page starts at the previous batch's last document number, so paging depends
            // on how getDocumentsInRange treats that start value.
            l_batch = l_driver.getDocumentsInRange(l_batch.getLastDocumentNumber(), l_batchSize, false);
            l_documents = l_batch.getDocuments();
        }

        // The index scan above runs without an admin context; the context is only needed for the
        // database lookups below.
        Context l_adminContext = null;
        try {
            l_adminContext = AdminUtil.getContextForAdmin("listAllIndexEntries");
            long l_totalIndexSize = 0;
            long l_totalDbSize    = 0;

            // Progress is measured over rows to be printed, covered and uncovered together.
            ProgressCounter l_progressCounter = new ProgressCounter(l_coveredTlds.size() 
                                                                    + l_uncoveredTlds.size(), 5);
            int l_processed = 0;
            
            // HashMap iteration order, so rows come out in no particular order.
            for (IndexingPath l_path : l_coveredTlds.keySet()) {
                // findEntry may return null here, which is handled below by leaving the database
                // count at 0.
                FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem
                        .findEntry(l_path.getVirtualServer(), l_path.getFullPath(), false, l_adminContext);
                
                int  l_indexSize = l_coveredTlds.get(l_path);
                long l_dbSize = 0;
                if (l_dir != null) {
                    // Adds 1 for the directory itself, so a top-level directory containing 40
                    // entries reports 41.
                    l_dbSize = 1 + l_dir.getNumberOfEntriesContained(Long.MAX_VALUE, false);
                }
                // The int document count widens to long when added to the running total.
                l_totalIndexSize += l_indexSize;
                l_totalDbSize    += l_dbSize;
                
                p_script.logTableRow(Arrays.asList(l_path.toString(), 
                                                   String.valueOf(l_indexSize), 
                                                   String.valueOf(l_dbSize)));

                l_processed += 1;
                if (p_logProgress && l_progressCounter.loggingPercentageReached(l_processed)) {
                    StringBuilder l_message = new StringBuilder("Processed ");
                    l_message.append(l_progressCounter.getProcessedInPercent(l_processed));
                    l_message.append("%.");

                    p_script.logToConsole(l_message.toString());
                }
            }            
          
            // Uncovered paths get no database lookup, so their database column is always written
            // as "0".
            for (IndexingPath l_path : l_uncoveredTlds.keySet()) {
                long l_dbSize = 0;
                int  l_indexSize = l_uncoveredTlds.get(l_path);

                l_totalIndexSize += l_indexSize;
                l_totalDbSize    += l_dbSize;

                p_script.logTableRow(Arrays.asList(l_path.toString(), 
                                                   String.valueOf(l_indexSize), 
                                                   "0"));

                l_processed += 1;
                if (p_logProgress && l_progressCounter.loggingPercentageReached(l_processed)) {
                    StringBuilder l_message = new StringBuilder("Processed ");
                    l_message.append(l_progressCounter.getProcessedInPercent(l_processed));
                    l_message.append("%.");

                    p_script.logToConsole(l_message.toString());
                }
            }
            
            // Invalid documents are reported on their own and not added to either total.
            p_script.logTableRow(Arrays.asList("Invalid documents", String.valueOf(l_invalidDocumentIds.size()), "N/A"));
            p_script.logTableRow(Arrays.asList("------------------------------------------", "----------", "----------"));
            // This method writes its own Total row and never calls printSummary, so no
            // unmatched-documents row appears.
            p_script.logTableRow(Arrays.asList("Total", String.valueOf(l_totalIndexSize), String.valueOf(l_totalDbSize)));
            p_script.logTableRow(Arrays.asList("------------------------------------------", "----------", "----------"));
            
            // Takes at most the first 20 invalid ids; with none, the sublist is empty and nothing
            // is logged.
            List<Integer>firstTwenty = l_invalidDocumentIds.subList(0, Math.min(20, l_invalidDocumentIds.size()));
            if (!firstTwenty.isEmpty()) {
                p_script.log("First " + firstTwenty.size() + " invalid document ids: ");
                p_script.log(Arrays.toString(firstTwenty.toArray(new Integer[]{})));
            }
           
            l_adminContext.commitContext();
            l_adminContext = null;
        } finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }
    
    /**
     * Print header for the apirun table output including some statistics about the index to be
     * processed.
     * 
     * @param p_slice Index slice
     * @param p_script Apirun script
     * @throws BridelinException 
     */
    private void printHeader(IndexSlice p_slice, ApirunTableLogger p_script) throws BridelinException {
        // Writes plain log lines first, then the three-column table header that later rows must
        // match.
        p_script.log("Index ID: " + p_slice.getId());

        long l_indexSizeInBytes = getIndexSize(p_slice);
        // Truncated to whole megabytes, so an index under 1 MB shows as 0 MB.
        long l_indexSizeMBytes = bytesToMegabytes(l_indexSizeInBytes);
        p_script.log("Index size: " + l_indexSizeMBytes + " MB");

        p_script.log("\n");
               
        // LinkedHashMap keeps the columns in insertion order; each name is passed to
        // logTableHeader with its number.
        Map<String, Integer> l_header = new LinkedHashMap<String, Integer>();
        l_header.put("VS/Directory", 100);
        l_header.put("Entries in the index", 25);
        l_header.put("Entries in the database", 25);

        p_script.logTableHeader(l_header);
    }
    
    /**
     * Print summary of the run.
     * 
     * @param p_totalIndexSize         Total number of entries inside the index.
     * @param p_totalDbSize            Total number of entries inside the database.
     * @param p_allDocuments           Total number of documents.
     * @param p_script                 ApiRun script.
     * @throws BridelinException 
     */
    private void printSummary(long p_totalIndexSize, long p_totalDbSize, long p_allDocuments,
                              ApirunTableLogger p_script) throws BridelinException {
        // Used by the directory and root listings; the database column carries the same subtotal
        // in both the Subtotal and Total rows.
        p_script.logTableRow(Arrays.asList("------------------------------------------", "----------", "----------"));
        p_script.logTableRow(Arrays.asList("Subtotal", String.valueOf(p_totalIndexSize), String.valueOf(p_totalDbSize)));
        p_script.logTableRow(Arrays.asList("------------------------------------------", "----------", "----------"));

        // Documents in the index not counted under any listed entry, e.g. 10,000 documents with
        // 9,200 counted leaves 800; nothing clamps it, so it is negative if the counted entries
        // exceed the total.
        long l_remaining = p_allDocuments - p_totalIndexSize;
        
        p_script.logTableRow(Arrays.asList("Other unmatched documents", String.valueOf(l_remaining), "N/A"));
        p_script.logTableRow(Arrays.asList("------------------------------------------", "----------", "----------"));
        // The Total row shows every document in the index, not the subtotal, next to the database
        // subtotal.
        p_script.logTableRow(Arrays.asList("Total", String.valueOf(p_allDocuments), String.valueOf(p_totalDbSize)));
    }
    
    /**
     * Get size of the index on disk.
     * 
     * @param p_index        IndexSlice instance.
     * @return               Total index size (in bytes).
     * @throws BridelinException 
     */
    private static long getIndexSize(IndexSlice p_index) throws BridelinException {
        // Both a malformed physical location and a failure while measuring the path are rethrown
        // as InternalException, which callers receive through printHeader.
        Path l_path = null;
        try {
            l_path = Paths.get(p_index.getPhysicalLocation());
            return ContentParserUtil.getPathSize(l_path, true);
        } catch (InvalidPathException | IOException l_e) {
            throw new InternalException(l_e);
        }
    }

    /**
     * Public and static, so it can be used without an instance; negative input gives a result
     * truncated toward zero.
     */
    public static long bytesToMegabytes(long p_bytes) {
        return p_bytes / MEGABYTE;
    }

}
