/*
 * Runs one operation over every entry under a root directory, split into batches that each run in
 * a fresh context and are then committed or rolled back according to the commit policy.
 * doOperation loops over batches. processOneBatch takes the next entries from a
 * DirectoryContentIterator, or reloads entries held back from the previous batch, filters them and
 * applies the operation in the DOWN direction. For DOWN_AND_UP traversal, the fields track the
 * "right-most path" (the directory currently being descended) and a set of directories that left
 * that path before their UP operation. When an entry falls outside that path, the directories
 * between it and the lowest common ancestor get their UP operation, either in the batch's context
 * or, when some are not loaded there, in new contexts sized by the UP budget. Because this
 * traversal state carries over from batch to batch, the methods depend on being called in order
 * within a single doOperation run.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation.TraversingDirection;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.CommitPolicy;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.Depth;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.EntryConfig;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.LoggingException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.TargetEntryType;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator.TraversalType;
import com.bridelin.fileSystem.batchedProcessing.OperationResult.OperationResultType;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemDirectory.FileTypeFilter;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class BatchedOperatorInner
{
  /**
   * The config is validated first, so a bad config throws before any context is opened. The root
   * entry name seeds the right-most path, so traversal starts at the root. A nonzero safety lock
   * ID turns on two things: the per-batch lock refresh in doOperation, and the rule that every
   * directory met must still carry a lock.
   */
  BatchedOperatorInner(BatchedOperationConfig p_operationConfig, EntryConfigInner p_entryConfig, int p_safetyLockID, ServerTaskAgent p_taskAgent) throws BridelinException
  {
    verifyAndStoreOperationConfig(p_operationConfig);

    m_entryConfig = p_entryConfig;
    m_rightMostDirectoryPath = m_entryConfig.getRootEntryName();
    m_failIfUnlockedDirectoryFound = (p_safetyLockID != 0);
    m_safetyLockID = p_safetyLockID;

    m_taskAgent = p_taskAgent;

    Context l_context = null;
    try
    {
      // This context exists only because computing the batch sizes can throw an exception bound to
      // a context; the finally block rolls it back, so nothing is written here.
      l_context = m_entryConfig.createNewContext(p_taskAgent);

      // Example: with an ALWAYS_COMMIT changed-entry limit of 1000 and a configured size of 500,
      // the limit becomes 1000 - 50 = 950 and is then capped to 500. That gives 500 / 15 = 33
      // entries reserved for UP and 467 DOWN entries per batch.
      ComputedBatchSizes l_batchSizes = computeUpAndDownBatchSizes(p_operationConfig.getBatchSize(), p_operationConfig.getCommitPolicy(), l_context);
      m_batchSize = l_batchSizes.getDownBatchSize();
      m_upOperationMaxBatchSize = l_batchSizes.getUpBatchSize();
    }
    finally
    {
      if( l_context != null )
      {
        l_context.rollbackContext();
        l_context = null;
      }
    }
  }

  /**
   * Main method used to perform the operation specified in the operation config under the root directory
   * specified in the entry config which was passed to the constructor.
   * All entries satisfying conditions specified in the operation will be processed.
   */
  OperationResult doOperation()
  {
    // Holds whichever batch context is currently open. Every path that commits or rolls back sets
    // it to null, so the outer finally rolls back only a context left open by an early return or
    // an exception.
    Context l_context = null;
    try
    {
      try 
      {
        // A filter that fails to initialise ends the run before any batch, reported as
        // FILTERING_FAILURE with a committed count of zero.
        if(m_operationConfig.getFilter() != null)
        {
          m_operationConfig.getFilter().initializeFilter();
        }
      }
      catch(BridelinException l_ex)
      {
        return new OperationResult(m_entryConfig.getRootEntryName(), 
                                   m_operationConfig.getOperation().getOperationNameForLogging(),
                                   OperationResult.OperationResultType.FILTERING_FAILURE, 
                                   getNumberOfCommittedObjects(), null, l_ex);
      }

      // The batch clock is reset after each commit to time that batch. The operation clock stays
      // at the start, so the timeout covers the whole run.
      long l_oneBatchStartTime = System.currentTimeMillis();
      long l_oneOperationStartTime = l_oneBatchStartTime;
      boolean l_remainingEntriesExist = true;
      while(l_remainingEntriesExist)
      {
        // Verify if timeout occured
        long l_timeoutTime = 1000L * m_operationConfig.getTimeoutInSeconds();
        l_timeoutTime += l_oneOperationStartTime;
        // The timeout is checked only between batches, so a running batch always finishes; a value
        // of 0 or less disables it. With 30 seconds the deadline is start + 30000 ms, and the
        // first batch that would begin after it returns TIMED_OUT instead.
        if(m_operationConfig.getTimeoutInSeconds() > 0 && l_timeoutTime < System.currentTimeMillis())
        {
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     OperationResult.OperationResultType.TIMED_OUT,
                                     getNumberOfCommittedObjects(), "", null);
        }

        // With a safety lock, each batch first checks the lock, and renews it if needed, in a
        // context of its own. That context is committed only when a renewal happened, so the
        // renewal persists even if the batch itself is later rolled back or fails.
        if(m_failIfUnlockedDirectoryFound)
        {
          try
          {
            l_context = m_entryConfig.createNewContext(m_taskAgent);

            if(refreshSafetyLockIfNeeded(l_context))
            {
              l_context.commitContext();
            }
            else
            {
              l_context.rollbackContext();
            }
            l_context = null;
          }
          catch(BridelinException l_xe)
          {
            // A missing root, or a missing or foreign lock, arrives as EntryMissingException and
            // is reported as a tree change. Other errors are generic failures, naming the entry
            // when the exception carries one.
            OperationResultType l_resultType = l_xe instanceof EntryMissingException ? OperationResultType.CHANGED_TREE_WHILE_OPERATING : OperationResultType.OTHER_FAILURE;
            String l_failedOnEntryName = l_xe instanceof FileSystemEntryException ? ((FileSystemEntryException)l_xe).getEntryName() : "";
            return new OperationResult(m_entryConfig.getRootEntryName(),
                                       m_operationConfig.getOperation().getOperationNameForLogging(),
                                       l_resultType,
                                       getNumberOfCommittedObjects(), l_failedOnEntryName, l_xe);
          }
          finally
          {
            // Reached only if the refresh threw before l_context was cleared. A failed rollback is
            // only logged, so it cannot replace the result being returned.
            if(l_context != null)
            {
              try
              {
                l_context.rollbackContext();
              }
              catch(BridelinException l_xe)
              {
                BatchedFileSystemOperator.logOperationException("BatchedOperatorInner:149", "Rollback failed", l_xe);
              }
            }
          }
        }

        try
        {
          // Each batch gets a new context, which becomes the transaction that is committed or
          // rolled back once the batch's entries are done.
          l_context = m_entryConfig.createNewContext(m_taskAgent);
        }
        catch(BridelinException l_ex)
        {
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     OperationResult.OperationResultType.OTHER_FAILURE,
                                     getNumberOfCommittedObjects(), null, l_ex);
        }

        try
        {
          // The operation prepares in the batch's context before any entry is fetched. A
          // TreeChangedDuringOperationException is mapped to CHANGED_TREE_WHILE_OPERATING together
          // with the path it names.
          m_operationConfig.getOperation().doOneBatchPreparation(l_context);
        }
        catch(BridelinException l_xe)
        {
          OperationResultType l_resultType = OperationResultType.OTHER_FAILURE;
          String l_failedEntryName = "";
          if(l_xe instanceof TreeChangedDuringOperationException)
          {
            l_resultType = OperationResultType.CHANGED_TREE_WHILE_OPERATING;
            l_failedEntryName = ((TreeChangedDuringOperationException)l_xe).getPathOfFailedEntry();
          }

          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     l_resultType,
                                     getNumberOfCommittedObjects(), l_failedEntryName, l_xe);
        }

        // The outcome is one of three: a failure, a plain success with the remaining-entries flag,
        // or a success carrying a directory that asks for UP processing in new contexts.
        OneBatchResult l_result = processOneBatch(l_context);
        if(l_result.isSuccess() == false)
        {
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     l_result.getResultType(),
                                     getNumberOfCommittedObjects(), l_result.getFailedEntryName(), l_result.getExceptionThrown());
        }

        m_batchesProcessed++;
        l_remainingEntriesExist = l_result.remainingEntriesExist();

        // In one-batch mode, entries left after the first batch mean the tree grew. The run stops
        // with CHANGED_TREE_ONE_BATCH before this batch is committed, so the finally block rolls
        // its work back.
        if(m_entryConfig.failWhenMoreThanOneBatch() &&
           l_remainingEntriesExist == true)
        {
          BatchedFileSystemOperator.logTrace("BatchedOperatorInner:644", "Additional files were created in directory " +
                                             m_entryConfig.getRootEntryName() + ". Operation will resume as locked. Operation: " +
                                             m_operationConfig.getOperation());
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     OperationResult.OperationResultType.CHANGED_TREE_ONE_BATCH,
                                     getNumberOfCommittedObjects(), null, null);
        }

        try
        {
          // Under any policy other than ALWAYS_COMMIT, the batch's changes are discarded by
          // rollback. The counter below is still updated, but getNumberOfCommittedObjects reports
          // 0 for those policies.
          if(m_operationConfig.getCommitPolicy() == CommitPolicy.ALWAYS_COMMIT)
          {
            l_context.commitContext();
          }
          else
          {
            l_context.rollbackContext();
          }
          l_context = null;
          // The commit completed, we can notify user of the number of committed objects
          m_numberOfCommitedObjects = m_processedEntryIndex;
        }
        catch(BridelinException l_ex)
        {
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     OperationResult.OperationResultType.OTHER_FAILURE,
                                     getNumberOfCommittedObjects(), null, l_ex);
        }
        
        // Measures the time since the previous batch ended, so the logged duration includes
        // preparation, processing and the commit.
        long l_timeNow = System.currentTimeMillis();
        long l_diff = l_timeNow - l_oneBatchStartTime;
        l_oneBatchStartTime = l_timeNow;

        BatchedFileSystemOperator.logTrace("BatchedOperatorInner:644", "Processed batch number " + m_batchesProcessed +
                                           ". Root entry: " + m_entryConfig.getRootEntryName() +
                                           ". Operation: " + m_operationConfig.getOperation() +
                                           ". Time taken in ms: " + l_diff);

        // A non-empty directory means processOneBatch stopped partway through and asked for the UP
        // operations between the right-most path and that directory to run in separate contexts.
        // Its deferred entries are picked up by the next loop iteration, because such a result
        // always reports remaining entries.
        if(l_result.getRootDirectoryForUpOperation() != "")
        {
          // subtree processing in new contexts
          if( !l_result.getRootDirectoryForUpOperation().startsWith( m_entryConfig.getRootEntryName() ) )
          {
            // The requested directory must lie under the operation root, so that UP processing
            // cannot climb outside the tree. The exception is caught at the end of this method and
            // reported as OTHER_FAILURE.
            throw new StorageServerContextFreeException("Root dir for UP operation " + l_result.getRootDirectoryForUpOperation() + " is not under the operation root " +
                                                        m_entryConfig.getRootEntryName() + ". Current right-most path: " + m_rightMostDirectoryPath );
          }

          OneBatchResult l_UpOperationsResult = doAllUpOperationsInNewContext( l_result.getRootDirectoryForUpOperation() );
          if(l_UpOperationsResult.isSuccess() == false)
          {
            return new OperationResult(m_entryConfig.getRootEntryName(),
                                       m_operationConfig.getOperation().getOperationNameForLogging(),
                                       l_UpOperationsResult.getResultType(),
                                       getNumberOfCommittedObjects(), l_UpOperationsResult.getFailedEntryName(), l_UpOperationsResult.getExceptionThrown());
          }
        }
      }

      // The root's parent is the exclusive stop for the UP walk, so the root directory itself also
      // receives its UP operation. If the last batch already did this work, the right-most path
      // already equals that parent and the step is skipped.
      String l_rootEntryParent = getParentNameFor(m_entryConfig.getRootEntryName());
      if( m_operationConfig.getTraversalType() == TraversalType.DOWN_AND_UP &&
          !m_rightMostDirectoryPath.equals( l_rootEntryParent ) )
      {
        // Do final UP operations work after all other files are traversed in DOWN direction
        OneBatchResult l_UpOperationsResult = doAllUpOperationsInNewContext(l_rootEntryParent);
        if(l_UpOperationsResult.isSuccess() == false)
        {
          return new OperationResult(m_entryConfig.getRootEntryName(),
                                     m_operationConfig.getOperation().getOperationNameForLogging(),
                                     l_UpOperationsResult.getResultType(),
                                     getNumberOfCommittedObjects(), l_UpOperationsResult.getFailedEntryName(), l_UpOperationsResult.getExceptionThrown());
        }

        // A directory still in the pending set after the final UP pass never received its UP
        // operation. The run fails and names whichever of them the set's iterator yields first.
        if(m_directoriesNotUpProcessed.isEmpty() == false)
        {
          return new OperationResult(m_entryConfig.getRootEntryName(), "",
                                     OperationResult.OperationResultType.OTHER_FAILURE,
                                     getNumberOfCommittedObjects(), m_directoriesNotUpProcessed.iterator().next(), null );
        }
      }

      long l_timeNow = System.currentTimeMillis();
      long l_diff = l_timeNow - l_oneOperationStartTime;
      l_oneOperationStartTime = l_timeNow;
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:659", "Finished operation " + m_operationConfig.getOperation() +
                                         ". Duration (ms): " + l_diff);

      return new OperationResult(m_entryConfig.getRootEntryName(), "",
                                 OperationResult.OperationResultType.SUCCESS,
                                 getNumberOfCommittedObjects(), null, null);
    }
    catch(StorageServerContextFreeException l_ex)
    {
      // StorageServerContextFreeException comes from the consistency checks in the UP-processing
      // helpers and is reported as a generic failure.
      return new OperationResult(m_entryConfig.getRootEntryName(),
                                 m_operationConfig.getOperation().getOperationNameForLogging(),
                                 OperationResult.OperationResultType.OTHER_FAILURE,
                                 getNumberOfCommittedObjects(), null, l_ex);
    }
    finally
    {
      try
      {
        // Rolls back a context left open by an early return, such as a failed batch or the
        // one-batch stop, so its uncommitted work is discarded.
        if(l_context != null)
        {
          l_context.rollbackContext();
        }
      }
      catch(BridelinException p_e)
      {
        BatchedFileSystemOperator.logOperationException("BatchedOperatorInner:661", "Rollback failed", p_e);
      }
    }
  }

  int getNumberOfProcessedBatches()
  {
    return m_batchesProcessed;
  }

  /**
   * Overrides the UP budget computed in the constructor. The value is read when locking the
   * right-most path before each DOWN batch and when sizing UP-processing chunks.
   */
  void setUpOperationMaxBatchSize(int p_upOperationMaxBatchSize)
  {
    m_upOperationMaxBatchSize = p_upOperationMaxBatchSize;
  }

  /*
   * Returns true if the directory contents together with the directory itself fit into one batch
   * (leaving a tenth of the batch size unused).
   * Returns false if the directory will be processed with multiple batches.
   */
  static boolean canDirectoryBeProcessedInOneBatch(Directory p_directory, long p_configuredBatchSize, CommitPolicy p_commitPolicy, long p_numberOfEntriesToProcess, Context p_context) throws TransactionLimitExceededException, StorageServerException, InternalException
  {
    long l_standardBatchSize = computeUpAndDownBatchSizes(p_configuredBatchSize, p_commitPolicy, p_context).getDownBatchSize();
    // A positive p_numberOfEntriesToProcess is taken as the count. Otherwise counting stops at one
    // past the batch size, which is enough to decide whether the directory fits.
    long l_numberOfEntriesInDirectory = p_numberOfEntriesToProcess > 0 ? p_numberOfEntriesToProcess : p_directory.getNumberOfEntriesContained(l_standardBatchSize + 1);
    // Example: with a DOWN batch size of 467, the threshold is 467 - 467 / 10 = 421. So 420
    // entries plus the directory itself fit, while 421 entries give 422 and do not.
    if( (l_numberOfEntriesInDirectory + 1) <= (l_standardBatchSize - (l_standardBatchSize / DO_NOT_LOCK_RATIO) ) )
    {
      return true;
    }
    return false;
  }

  /** 
   * An object containing entry related configuration data which can be used by the operator.
   */
  static class EntryConfigInner extends EntryConfig
  {
    public EntryConfigInner(String p_rootEntryName, VirtualServer p_virtualServer, UserBase p_user, Properties p_prop, ContextConfigData p_contextConfigData,
                            String p_docStoreName, boolean p_oneBatchProcessing)
    {
      super(p_rootEntryName, p_virtualServer, p_user, p_prop, p_contextConfigData);
      m_oneBatchProcessing = p_oneBatchProcessing;
      m_docStoreName = p_docStoreName;
    }

    public String getDocStoreName()
    {
      return m_docStoreName;
    }

    public boolean failWhenMoreThanOneBatch()
    {
      return m_oneBatchProcessing;
    }

    public void allowMultipleBatches()
    {
      m_oneBatchProcessing = false;
    }

    String m_docStoreName = null;
    boolean m_oneBatchProcessing = false;
  }

  /**
   * Outcome of one batch or one step of it: a result type, the remaining-entries flag, the failing
   * entry and exception, and an optional directory whose non-empty value asks the caller to run UP
   * processing in new contexts.
   */
  private static class OneBatchResult
  {
    public OneBatchResult(boolean p_remainingEntriesExist, OperationResultType p_resultType, String p_failedEntryName, BridelinException p_exception)
    {
      m_remainingEntriesExist = p_remainingEntriesExist;
      m_resultType = p_resultType;
      m_failedEntryName = p_failedEntryName;
      m_rootDirectoryForUpOperation = "";
      // A failure without a cause gets a LoggingException named after the result type, so every
      // failed result carries an exception into the final OperationResult.
      if(p_exception == null && isSuccess() == false)
      {
        LoggingException l_ex = new LoggingException(p_resultType.toString());
        m_exception = l_ex;
      }
      else
      {
        m_exception = p_exception;
      }
    }

    /**
     * Signals a pause for UP processing. It counts as success and reports remaining entries, so
     * doOperation keeps looping. The directory given is the exclusive stop for that UP processing.
     */
    public OneBatchResult(String p_rootDirectoryForUpOperation)
    {
      m_remainingEntriesExist = true;
      m_resultType = OperationResultType.SUCCESS;
      m_failedEntryName = "";
      m_exception = null;
      m_rootDirectoryForUpOperation = p_rootDirectoryForUpOperation;
    }

    public boolean isSuccess()
    {
      return m_resultType == OperationResultType.SUCCESS;
    }

    public boolean remainingEntriesExist()
    {
      return m_remainingEntriesExist;
    }

    public OperationResultType getResultType()
    {
      return m_resultType;
    }

    public String getFailedEntryName()
    {
      return m_failedEntryName;
    }

    public BridelinException getExceptionThrown()
    {
      return m_exception;
    }

    public String getRootDirectoryForUpOperation()
    {
      return m_rootDirectoryForUpOperation;
    }

    private boolean m_remainingEntriesExist;
    private OperationResultType m_resultType;
    private String m_failedEntryName = "";
    private BridelinException m_exception = null;
    private String m_rootDirectoryForUpOperation = "";
  }

  /**
   * The two limits returned by computeUpAndDownBatchSizes: entries read per DOWN batch, and the
   * share held back for UP operations.
   */
  private static class ComputedBatchSizes
  {
    public ComputedBatchSizes(long p_downBatchSize, long p_upBatchSize)
    {
      m_downBatchSize = p_downBatchSize;
      m_upBatchSize = p_upBatchSize;
    }

    public long getDownBatchSize()
    {
      return m_downBatchSize;
    }

    public long getUpBatchSize()
    {
      return m_upBatchSize;
    }

    private long m_downBatchSize = 0;
    private long m_upBatchSize = 0;
  }

  // Processes the directories of the right-most path from the bottom up to (not including) p_rootDirectoryForUpOperation.
  // "right-most path" is the path of the directory currently processed during the preorder traversal.
  private OneBatchResult doAllUpOperations(String p_rootDirectoryForUpOperation, Context p_context)
  {
    String l_dirName = m_rightMostDirectoryPath;
    // Each step first UP-processes the pending children of the current directory, then the
    // directory itself, and then moves to its parent. The loop ends at the stop directory or on
    // leaving the operation root. Example: with right-most path /r/a/b and stop /r, the
    // directories /r/a/b and /r/a are processed and the right-most path ends as /r.
    while( l_dirName.startsWith( m_entryConfig.getRootEntryName() ) && !p_rootDirectoryForUpOperation.equals( l_dirName ) )
    {
      // When performing UP operation any directories not yet up processed should be up processed first
      OneBatchResult l_dirsProcessingResult = processDirsNotOnRightMostPath(l_dirName, p_context);
      if(l_dirsProcessingResult.isSuccess() == false)
      {
        return l_dirsProcessingResult;
      }

      OneBatchResult l_upOperationResult = doUpOperationForOneEntry(l_dirName, p_context);
      if(l_upOperationResult.isSuccess() == false)
      {
        return l_upOperationResult;
      }

      // moving in the up direction
      l_dirName = getParentNameFor( l_dirName );
      // Moving the field one step at a time keeps the progress already made. If a later step
      // fails, the right-most path names the first directory that has not yet been UP-processed.
      m_rightMostDirectoryPath = l_dirName;
    }

    // Success when the walk ended inside the root or exactly at the stop directory. Otherwise it
    // left the root without meeting the stop, which is reported as OTHER_FAILURE.
    if( l_dirName.startsWith( m_entryConfig.getRootEntryName() ) || p_rootDirectoryForUpOperation.equals( l_dirName ) )
    {
      return returnOneBatchSuccess(true);
    }
    return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, null, null);
  }

  // Processes one directory entry UP and removes it from the set of not UP processed directories
  private OneBatchResult doUpOperationForOneEntry(String p_entryName, Context p_context)
  {
    DirectoryEntry l_directoryEntry = null;

    try
    {
      // A null result means the directory no longer exists since it was passed on the way down,
      // which is reported as a tree change with its name.
      l_directoryEntry = (DirectoryEntry)FileSystem.findEntry( m_entryConfig.getVirtualServer(), p_entryName, true, p_context);
    }
    catch( BridelinException l_ex )
    {
      return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, p_entryName, l_ex);
    }

    if( l_directoryEntry == null )
    {
      return new OneBatchResult(true, OperationResultType.CHANGED_TREE_WHILE_OPERATING, p_entryName, null);
    }

    // The remaining-entries flag is passed as true; callers read only whether this result
    // succeeded.
    OneBatchResult l_oneEntryResult = doOperationOnOneEntry(l_directoryEntry, TraversingDirection.TR_UP, true, p_context);
    if(l_oneEntryResult.isSuccess() == false)
    {
      return l_oneEntryResult;
    }

    // Directories that stayed on the right-most path were never added to the set, so for them the
    // removal does nothing. Only directories that had left the path are logged.
    if(!m_directoriesNotUpProcessed.isEmpty())
    {
      boolean l_removedEntry = m_directoriesNotUpProcessed.remove(p_entryName);
      if(l_removedEntry == true)
      {
        BatchedFileSystemOperator.logTrace("BatchedOperatorInner:355", "Processed not UP processed directory " + p_entryName );
      }
    }

    return returnOneBatchSuccess(true);
  }

  // When the right-most path is subject to up traversal, it is necessary to up process
  // all directories from the not up processed set which are direct children of the given directory.
  private OneBatchResult processDirsNotOnRightMostPath(String p_nowUpProcessedDirectory, Context p_context)
  {
    if(m_directoriesNotUpProcessed.isEmpty())
    {
      return returnOneBatchSuccess(true);
    }

    List<String> l_directoriesToUpProcess = null;
    try
    {
      // With the flag set, a pending grandchild or deeper descendant aborts with OTHER_FAILURE.
      // Only one level is handled here, and a child must receive its UP operation before its
      // parent does.
      l_directoriesToUpProcess = getNotUpProcessedChildren(p_nowUpProcessedDirectory, true);
    }
    catch(StorageServerContextFreeException l_ex)
    {
      return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, p_nowUpProcessedDirectory, l_ex);
    }

    for(String l_notUpProcessedDirectory : l_directoriesToUpProcess)
    {
      OneBatchResult l_upOperationResult = doUpOperationForOneEntry(l_notUpProcessedDirectory, p_context);
      if(l_upOperationResult.isSuccess() == false)
      {
        return l_upOperationResult;
      }
    }

    return returnOneBatchSuccess(true);
  }

  private OneBatchResult doAllUpOperationsWithinLimit(String p_rootDirectoryForUpOperation, long p_maxEntriesToProcess, Context p_context) throws StorageServerContextFreeException
  {
    // Do UP operations within the allowed limit of operations within one context
    OneBatchResult l_result = null;
    // Throws if a pending directory sits deeper than a direct child of the right-most path, for
    // the same reason as in processDirsNotOnRightMostPath.
    List<String> l_notUpProcessedChildrenOfLastDir = getNotUpProcessedChildren(m_rightMostDirectoryPath, true);
    // if the right-most path takes up all the allowed limit
    if( (l_notUpProcessedChildrenOfLastDir.size() + 1) > p_maxEntriesToProcess )
    {
      // only processing children of right-most path. Ancestors of the right-most path with all their children will be processed in the next batch
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:434", "Processing only children of " + m_rightMostDirectoryPath + 
                                         " found not UP processed subdirs: " + l_notUpProcessedChildrenOfLastDir.size() );
      // Stops after p_maxEntriesToProcess children; the rest stay in the set for the next chunk.
      // The right-most path does not move here, so the caller's progress check depends on the
      // pending set shrinking.
      int l_processedEntries = 0;
      // do UP operations only on children of the right-most path
      for( String l_notUpProcessedDirectory : l_notUpProcessedChildrenOfLastDir )
      {
        l_result = doUpOperationForOneEntry(l_notUpProcessedDirectory, p_context);
        if( l_result.isSuccess() == false)
        {
          return l_result;
        }
        l_processedEntries++;
        if( p_maxEntriesToProcess == l_processedEntries )
        {
          break;
        }
      }
      l_result = returnOneBatchSuccess( true );
      return l_result;
    }

    // Climbs from the parent of the right-most path, adding each ancestor and its pending children
    // to the count, until the budget is exceeded or the stop directory's depth is reached. Example
    // with a budget of 10: right-most /r/a/b with 2 pending children counts 3, and /r/a with 3
    // pending gives 3 + 1 + 3 = 7, so the stop moves up to /r. If /r then added 4 more, 12 > 10
    // breaks, leaving /r as the exclusive stop.
    String l_newRootDir = getParentNameFor( m_rightMostDirectoryPath );
    // ancestors with not-up-processed siblings        
    int l_counter = l_notUpProcessedChildrenOfLastDir.size() + 1;
    while( (l_counter < p_maxEntriesToProcess) && ( l_newRootDir.length() > p_rootDirectoryForUpOperation.length() ) )
    {
      l_counter++;
      l_counter += getNotUpProcessedChildren(l_newRootDir, false).size();
      if( l_counter > p_maxEntriesToProcess )
      {
        break;
      }
      l_newRootDir = getParentNameFor( l_newRootDir );
    }

    // The chosen stop must still lie under the requested one. A string prefix check decides this,
    // so climbing past it is reported as an exception.
    if(l_newRootDir.startsWith(p_rootDirectoryForUpOperation) == false)
    {
      throw new StorageServerContextFreeException("New root dir " + l_newRootDir + " is not under the specified root " + p_rootDirectoryForUpOperation +
                                                  ". Current right-most path: " + m_rightMostDirectoryPath );
    }

    // Lock right-most path if necessary before up-processing
    lockDirsOnRightMostPath( p_maxEntriesToProcess, p_context );
    // Directories up to, but not including, l_newRootDir are UP-processed here; anything above is
    // left for the caller's next chunk.
    l_result = doAllUpOperations( l_newRootDir, p_context );

    return l_result;
  }

  /**
   * Runs the UP operations from the right-most path up to, but not including,
   * p_rootDirectoryForUpOperation, outside the batch's context. When the pending count exceeds the
   * combined budget, it works in chunks: each chunk ends in a commit or rollback per the policy
   * and counts as a batch. Otherwise a single context does everything.
   */
  private OneBatchResult doAllUpOperationsInNewContext(String p_rootDirectoryForUpOperation) throws StorageServerContextFreeException
  {
    Context l_context = null;
    OneBatchResult l_result = null;
    try
    {
      try
      {
        l_context = m_entryConfig.createNewContext(m_taskAgent);
      }
      catch(BridelinException l_ex)
      {
        return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, m_entryConfig.getRootEntryName(), l_ex);
      }
      
      int l_numberOfDirsRemainingForUpProcessing = 0;

      // Both sizes are combined because no DOWN entries are read in these contexts; for example
      // 467 + 33 gives the full 500 limit.
      long l_maxEntriesToProcess = m_upOperationMaxBatchSize + m_batchSize;

      try
      {        
        // Also checks that the right-most path lies strictly below the stop directory; if it does
        // not, the result is a failure and nothing is processed.
        l_numberOfDirsRemainingForUpProcessing = getNumberOfDirsRemainingForUpProcessing(p_rootDirectoryForUpOperation);
      }
      catch(StorageServerContextFreeException l_ex)
      {
        return new OneBatchResult(false, OperationResultType.OTHER_FAILURE, null, l_ex);
      }

      if( l_numberOfDirsRemainingForUpProcessing > l_maxEntriesToProcess )
      {
        while( !m_rightMostDirectoryPath.equals( p_rootDirectoryForUpOperation ) )
        {
          if( !m_rightMostDirectoryPath.startsWith( p_rootDirectoryForUpOperation ) )
          {
            throw new StorageServerContextFreeException("BatchedOperatorInner:350 Error in doAllUpOperationsInNewContext p_rootDirectoryForUpOperation " + p_rootDirectoryForUpOperation +
                                                        " m_rightMostDirectoryPath " + m_rightMostDirectoryPath );
          }
          // Recorded so that the check after the chunk can tell whether the right-most path got
          // shorter or the pending set shrank.
          int l_originalRightMostPathLength = m_rightMostDirectoryPath.length();
          int l_originalDirsNotUpProcessedCount = m_directoriesNotUpProcessed.size();

          l_result = doAllUpOperationsWithinLimit( p_rootDirectoryForUpOperation, l_maxEntriesToProcess, l_context );
          if(l_result.isSuccess() == false)
          {
            return l_result;
          }
          // doing a commit in every iteration when it is necessary to process UP operations
          // with more entries than specified in limit
          try
          {
            if(m_operationConfig.getCommitPolicy() == CommitPolicy.ALWAYS_COMMIT)
            {
              l_context.commitContext();
            }
            else
            {
              l_context.rollbackContext();
            }
            m_batchesProcessed++;

            BatchedFileSystemOperator.logTrace("BatchedOperatorInner:537", "Processed UP batch number " + m_batchesProcessed +
                                               ". Root entry: " + m_entryConfig.getRootEntryName() +
                                               ". Operation: " + m_operationConfig.getOperation() );
          }
          catch(BridelinException l_ex)
          {
            return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, p_rootDirectoryForUpOperation, l_ex);
          }

          // A new context is opened only while the right-most path is still below the stop
          // directory, so the next chunk has a context to work in.
          if((m_rightMostDirectoryPath.length() > p_rootDirectoryForUpOperation.length()) )
          {
            try
            {
              l_context = m_entryConfig.createNewContext(m_taskAgent);
            }
            catch(BridelinException l_ex)
            {
              return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, m_entryConfig.getRootEntryName(), l_ex);
            }
          }
          // Verify that the loop makes progress (not the best idea to stop whole operation but at least it will not loop)
          if( (m_rightMostDirectoryPath.length() >= l_originalRightMostPathLength) &&
              (m_directoriesNotUpProcessed.size() >= l_originalDirsNotUpProcessedCount) )
          {
            // Neither a shorter right-most path nor a smaller pending set means the chunk made no
            // progress. Throwing here turns a loop that could repeat forever into OTHER_FAILURE in
            // doOperation.
            throw new StorageServerContextFreeException("BatchedOperatorInner:531 Error in doAllUpOperationsInNewContext p_rootDirectoryForUpOperation " + p_rootDirectoryForUpOperation +
                                                        " m_rightMostDirectoryPath " + m_rightMostDirectoryPath );
          }
        }
        // This is the last chunk's result. The loop body runs at least once, because
        // getNumberOfDirsRemainingForUpProcessing already required the right-most path to be
        // longer than the stop.
        return l_result;
      }

      // The whole UP processing fits in one batch; lock the directories on the right-most path first
      lockDirsOnRightMostPath( l_maxEntriesToProcess, l_context );

      // The same context is used for locking and for every UP operation, so one commit or rollback
      // covers them all.
      l_result = doAllUpOperations( p_rootDirectoryForUpOperation, l_context );
      if(l_result.isSuccess() == false)
      {
        return l_result;
      }
      // doing the final commit for the UP operations
      try
      {
        if(m_operationConfig.getCommitPolicy() == CommitPolicy.ALWAYS_COMMIT)
        {
          l_context.commitContext();
        }
        else
        {
          l_context.rollbackContext();
        }
      }
      catch(BridelinException l_ex)
      {
        return new OneBatchResult(true, OperationResultType.OTHER_FAILURE, p_rootDirectoryForUpOperation, l_ex);
      }

      m_batchesProcessed++;
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:583", "Processed UP batch number " + m_batchesProcessed +
                                         ". Root entry: " + m_entryConfig.getRootEntryName() +
                                         ". Operation: " + m_operationConfig.getOperation() );
      return l_result;
    }
    finally
    {
      try
      {
        if(l_context != null)
        {
          l_context.rollbackContext();
        }
      }
      catch(BridelinException p_e)
      {
        BatchedFileSystemOperator.logOperationException("BatchedOperatorInner:661", "Rollback failed", p_e);
      }
    }
  }

  // Retrieves lowest common ancestor of two paths
  // It is called when an entry outside of the currently traversed right-most path is encountered during the tree traversal.
  // The method throws an exception if the lowest common ancestor is above the operation root entry. 
  private String getLowestCommonAncestor(String p_firstPath, String p_secondPath) throws StorageServerContextFreeException
  {
    // walk up from the longer path (or from both when equally long) until both paths are equal
    String l_firstPath = p_firstPath;
    String l_secondPath = p_secondPath;

    // String length decides which side climbs: the longer path moves up, and equal lengths both
    // move up. For /r/a/b/c and /r/d, the first path becomes /r/a/b and then /r/a, and the equal
    // lengths then give /r and /r, which is the result.
    while( ! l_firstPath.equals( l_secondPath ) )
    {
      // Move one level up
      if( l_firstPath.length() < l_secondPath.length() )
      {
        l_secondPath = getParentNameFor(l_secondPath);
      }
      else if(l_firstPath.length() > l_secondPath.length())
      {
        l_firstPath = getParentNameFor(l_firstPath);
      }
      else
      {
        l_firstPath = getParentNameFor(l_firstPath);
        l_secondPath = getParentNameFor(l_secondPath);
      }
    }

    // A common ancestor above the operation root would pull UP processing outside the tree, so the
    // method throws instead.
    if( l_firstPath.startsWith(m_entryConfig.getRootEntryName()) == false)
    {
      throw new StorageServerContextFreeException("The lowest common ancestor found: " + l_firstPath + " for paths " + p_firstPath + " and " + p_secondPath +
                                                  " is above root entry " + m_entryConfig.getRootEntryName());
    }
    return l_firstPath;
  }

  private int getNumberOfExtraDirsToUpProcess(String p_highestDirectoryToUpProcess)
  {
    // number of extra directories on a side of the curently traversed right-most path which will have to be processed UP
    int l_directoriesNotOnRightMostPath = 0;
    // Counts pending directories strictly under p_highestDirectoryToUpProcess that do not start
    // with the right-most path. The appended slash keeps /r/ab from counting as being under /r/a.
    for( String l_notUpProcessedDirectory : m_directoriesNotUpProcessed)
    {
      if( l_notUpProcessedDirectory.startsWith( p_highestDirectoryToUpProcess + "/" ) &&
          ! l_notUpProcessedDirectory.startsWith( m_rightMostDirectoryPath ) )
      {
        l_directoriesNotOnRightMostPath++;
      }
    }
    return l_directoriesNotOnRightMostPath;
  }

  private List<String> getNotUpProcessedChildren(String p_rootDirectory, boolean p_failWhenNotDirectChildFound) throws StorageServerContextFreeException
  {
    List<String> l_notUpProcessedChildren = new LinkedList<String>();
    // Direct children are found by comparing each pending directory's parent name. For /r/a with
    // pending {/r/a/x, /r/a/x/y}, /r/a/x is returned, and /r/a/x/y throws when the flag is set but
    // is skipped when it is not.
    for( String l_notUpProcessedDirectory : m_directoriesNotUpProcessed )
    {
      if( getParentNameFor(l_notUpProcessedDirectory).equals(p_rootDirectory))
      {
        l_notUpProcessedChildren.add(l_notUpProcessedDirectory);
      }
      else if( p_failWhenNotDirectChildFound && l_notUpProcessedDirectory.startsWith(p_rootDirectory + "/" ) )
      {
        // a deeper descendant must not remain unprocessed
        throw new StorageServerContextFreeException("Found not UP processed directory: " + l_notUpProcessedDirectory + " which is not direct child of currently processed " + p_rootDirectory +
                                                    ". Right-most path: " + m_rightMostDirectoryPath );
      }
    }
    return l_notUpProcessedChildren;
  }

  private boolean existsNotLoadedDirForUpProcessing(String p_rootDirectoryForUpOperation, Context p_context) throws StorageServerContextFreeException
  {
    // Walks from the right-most path up to, but not including, p_rootDirectoryForUpOperation and
    // asks the context's cache for each directory. The one-element array is an out-parameter
    // telling whether the cache held any answer for that path.
    String l_directory = m_rightMostDirectoryPath;
    boolean[] l_valueContainedInCache = {false};
    while(l_directory.startsWith(p_rootDirectoryForUpOperation + "/" ) )
    {
      DirectoryEntry l_entry = null;
      try
      {
        l_entry = ((ContextImpl)p_context).getDirectoryEntryFromCache(m_entryConfig.getVirtualServer(),
                                                                      l_directory,
                                                                      l_valueContainedInCache);
      }
      catch(StorageServerException e)
      {
        throw new StorageServerContextFreeException("Loading of entry failed: " + l_directory, e);
      }

      // Present in the cache means this context already loaded the directory, so the UP walk can
      // use it here.
      if( l_entry != null && l_valueContainedInCache[0] == true )
      {
        // skipping, processed in previous iterations
        l_directory = getParentNameFor( l_directory );
        continue;
      }

      // The cache holds a "does not exist" answer for a directory on the path, which contradicts
      // the traversal state and aborts the run.
      if( l_entry == null && l_valueContainedInCache[0] == true )
      {
        // directory was not found during batch processing. This should never happen
        throw new StorageServerContextFreeException("Found not exists flag for entry: " + l_directory);
      }

      // if l_entry == null and l_valueContainedInCache == false
      return true;
    }
    // Every directory on the way was loaded in this context, so the UP operations can run in it.
    return false;
  }

  private int getNumberOfDirsRemainingForUpProcessing(String p_rootDirectoryForUpOperation) throws StorageServerContextFreeException
  {
    // The right-most path must be strictly below p_rootDirectoryForUpOperation; otherwise the
    // counting below would read outside the string or count nothing.
    if( m_rightMostDirectoryPath.length() <= p_rootDirectoryForUpOperation.length() )
    {
      throw new StorageServerContextFreeException("BatchedOperatorInner:482 dir to process path too short  p_currentDirectoryToProcess: " + 
                                                  m_rightMostDirectoryPath + " rootDirectoryForUpOperation: " + p_rootDirectoryForUpOperation );
    }

    if( !m_rightMostDirectoryPath.startsWith( p_rootDirectoryForUpOperation ) )
    {
      throw new StorageServerContextFreeException("BatchedOperatorInner:484 Current dir not under parent of the new entry outside of subtree  p_currentDirectoryToProcess: " + 
                                                  m_rightMostDirectoryPath + " rootDirectoryForUpOperation: " + p_rootDirectoryForUpOperation );
    }

    // get all directories above the current right-most path until p_rootDirectoryForUpOperation
    String l_pathToProcess = m_rightMostDirectoryPath.substring( p_rootDirectoryForUpOperation.length() + 1 );
    // Example: for right-most /r/a/b/c with stop /r, the remainder a/b/c splits into 3 directories
    // on the path. Pending directories under /r/a that are off that path are added to this count.
    String l_directoriesOnRightMostPath[] = l_pathToProcess.split("/");
    int l_directoriesNotOnRightMostPath = 0;

    if( !m_directoriesNotUpProcessed.isEmpty() )
    {
      // count not UP processed directories below the first subdirectory of p_rootDirectoryForUpOperation on the right-most path
      int l_firstSubdirOfRootIndex = m_rightMostDirectoryPath.indexOf("/", p_rootDirectoryForUpOperation.length() + 1);
      // indexOf finds the slash ending the first segment below the stop. A result of -1 means the
      // right-most path is itself that first segment, so its own subtree is counted.
      if( l_firstSubdirOfRootIndex > 0 )
      {
        String l_firstSubdirOfRoot = m_rightMostDirectoryPath.substring(0, l_firstSubdirOfRootIndex);
        l_directoriesNotOnRightMostPath = getNumberOfExtraDirsToUpProcess( l_firstSubdirOfRoot );
      }
      else
      {
        // the right-most path is a direct child of p_rootDirectoryForUpOperation
        l_directoriesNotOnRightMostPath = getNumberOfExtraDirsToUpProcess( m_rightMostDirectoryPath );
      }
    }

    return l_directoriesOnRightMostPath.length + l_directoriesNotOnRightMostPath;
  }

  /**
   * Fills p_return with the next DOWN entries and returns whether more remain. The iterator and
   * the size-check state live in fields, so each call continues where the previous batch stopped.
   */
  private boolean getEntriesForOneBatch(long p_entriesCount, List<DirectoryEntry> p_return, Context p_context) throws BridelinException
  {
    // For DOWN_AND_UP, the right-most path and its pending children are loaded through
    // lockDirsOnRightMostPath, within the UP budget, before any new entries are read.
    if(TraversalType.DOWN_AND_UP == m_operationConfig.getTraversalType())
    {
      lockDirsOnRightMostPath(m_upOperationMaxBatchSize, p_context);
    }
    // A count of zero lets this block run, which is the case on the first call. It decides once
    // whether the root's entry count is compared after each fetch.
    if( m_numberOfEntriesInRoot == 0 )
    {
      // The check of changes in the directory tree size is enabled only up to a configurable limit of entries in the root directory
      if( m_operationConfig.shouldIgnoreDirectoryTreeChanges() )
      {
        // the check will be suppressed when explicitly disabled by user
        BatchedFileSystemOperator.logTrace("BatchedOperatorInner:947", "Operation is configured to ignore directory changes");
        m_checkDirSizeChange = false;
      }
      else
      {
        // Counting stops a little past the limit. A count at or above the limit turns the check
        // off, because later counts would be capped too and could not show a change.
        m_numberOfEntriesInRoot = getNumberOfEntriesInRootDir(MAX_ENTRIES_IN_ROOT_CHECK + 10, p_context);
        if(m_numberOfEntriesInRoot < MAX_ENTRIES_IN_ROOT_CHECK )
        {
          m_checkDirSizeChange = true;
          BatchedFileSystemOperator.logTrace("BatchedOperatorInner:965", "Directory tree size is " + (m_numberOfEntriesInRoot + 1));
        }
        else
        {
          m_checkDirSizeChange = false;
          BatchedFileSystemOperator.logTrace("BatchedOperatorInner:965", "Directory tree size is bigger than max check limit defined as " + MAX_ENTRIES_IN_ROOT_CHECK );
        }
      }
    }
    if(m_directoryContentIterator == null)
    {
      if(m_operationConfig.getNumberOfEntriesToSkip() > 0)
      {
        // Skipping entries is allowed only for a DOWN_ONLY operation in an admin or superuser
        // context; any other combination throws InternalException.
        if( !m_entryConfig.isUserAdminOrSuperuser() || TraversalType.DOWN_ONLY != m_operationConfig.getTraversalType() )
        {
          throw new InternalException("Skipping entries is allowed only for DOWN_ONLY operations using admin context.");
        }
      }

      // Clamps the long batch size to the int range the iterator accepts, so a size above
      // Integer.MAX_VALUE becomes Integer.MAX_VALUE.
      int l_entriesCount = (p_entriesCount < Integer.MAX_VALUE) ? (int)p_entriesCount : Integer.MAX_VALUE;
      boolean l_recursive = Depth.DEPTH_INFINITY == m_operationConfig.getDepth();
      m_directoryContentIterator = new DirectoryContentIterator( m_entryConfig.getVirtualServer(),
                                                                 m_entryConfig.getRootEntryName(), convertEntryType( m_operationConfig.getTargetEntryType()),
                                                                 l_entriesCount, l_recursive, m_operationConfig.getNumberOfEntriesToSkip());
    }

    p_return.addAll( m_directoryContentIterator.getNextBatch(true, p_context) );

    if( m_checkDirSizeChange )
    {
      // The root is counted again after the batch was read. Any difference means entries were
      // added or removed meanwhile; this is thrown as EntryMissingException and becomes
      // CHANGED_TREE_WHILE_OPERATING.
      long l_numberOfEntriesInRootDirAfterLocking = getNumberOfEntriesInRootDir(MAX_ENTRIES_IN_ROOT_CHECK + 10, p_context);
      if( m_numberOfEntriesInRoot != l_numberOfEntriesInRootDirAfterLocking )
      {
        throw new EntryMissingException("Entry count in root direcotory changed from " + m_numberOfEntriesInRoot + " to " + l_numberOfEntriesInRootDirAfterLocking, p_context);
      }
    }

    // The flag comes from the iterator after the fetch, so it reflects whether a further call
    // would return more entries.
    return m_directoryContentIterator.entriesAvailableForNextBatch();
  }

  private FileTypeFilter convertEntryType(TargetEntryType p_targetEntryType) throws InternalException
  {
    if( TargetEntryType.FILES_AND_FOLDERS == p_targetEntryType )
    {
      return FileTypeFilter.SEARCH_ALL;
    }
    if( TargetEntryType.FILES_ONLY == p_targetEntryType )
    {
      return FileTypeFilter.SEARCH_FILES_ONLY;
    }
    if( TargetEntryType.FOLDERS_ONLY == p_targetEntryType )
    {
      return FileTypeFilter.SEARCH_DIRECTORIES_ONLY;
    }
    // Any value other than the three listed throws InternalException. Null never gets here,
    // because verifyAndStoreOperationConfig rejects it.
    throw new InternalException("Invalid entry type " + p_targetEntryType);
  }

  private long getNumberOfEntriesInRootDir(long p_stopCounting, Context p_context) throws BridelinException
  {
    long l_numberOfEntriesInRoot = 0;
    FileSystemEntry l_rootEntry = null;
    l_rootEntry = FileSystem.findEntry(m_entryConfig.getVirtualServer(), m_entryConfig.getRootEntryName(), false, p_context);
    // instanceof is false for null as well, so a root that was removed or replaced by a file is
    // reported as a tree change.
    if(!(l_rootEntry instanceof Directory))
    {
      throw new EntryMissingException("Root directory " + m_entryConfig.getRootEntryName() + " was deleted", p_context);
    }
    // Counting stops at p_stopCounting, so for large trees the result is the cap rather than the
    // full count.
    l_numberOfEntriesInRoot = ((Directory)l_rootEntry).getNumberOfEntriesContained( p_stopCounting, false );
    return l_numberOfEntriesInRoot;
  }

  // Method makes sure that the directories on the current right-most path and their
  // not UP processed children are locked in the database, up to the given limit.
  // This will ensure that a batched operation on the tree fails in case
  // some other operation removes the locks from directories.
  private void lockDirsOnRightMostPath(long p_maxNumberOfDirectoriesToLock, Context p_context) throws StorageServerContextFreeException
  {
    // Builds the list of directories to load, walking up from the right-most path. Each level
    // costs the directory plus its pending children. Example with a budget of 5: /r/a/b with none
    // pending counts 1, /r/a with 2 pending reaches 4, and /r reaches 5, so all three levels and
    // the two children are loaded.
    List<String> l_directoriesToLock = new LinkedList<String>();
    long l_numberOfEntriesToLock = 0;
    String l_newRootDir = m_rightMostDirectoryPath;
    while( l_newRootDir.startsWith( m_entryConfig.getRootEntryName() ) && ( l_numberOfEntriesToLock < p_maxNumberOfDirectoriesToLock ) )
    {
      List<String> l_notUpProcessedDirs = getNotUpProcessedChildren(l_newRootDir, false);
      l_numberOfEntriesToLock += l_notUpProcessedDirs.size();
      l_numberOfEntriesToLock++;
      // A level that would exceed the budget is left out entirely, and the loop then ends because
      // the count has reached the limit.
      if( l_numberOfEntriesToLock <=  p_maxNumberOfDirectoriesToLock )
      {
        // Inserting at index 0 orders the list from the highest ancestor down, with each ancestor
        // placed ahead of its pending children.
        l_directoriesToLock.addAll(0, l_notUpProcessedDirs);
        l_directoriesToLock.add(0, l_newRootDir);
      }
      l_newRootDir = getParentNameFor( l_newRootDir );
    }
    for( String l_dir : l_directoriesToLock )
    {
      DirectoryEntry l_dirOnRightMostPath = null;
      try
      {
        // Each directory is loaded with the boolean argument set to true. A load error or a
        // missing directory stops with StorageServerContextFreeException, naming the directory.
        l_dirOnRightMostPath = (DirectoryEntry)FileSystem.findEntry( m_entryConfig.getVirtualServer(), l_dir, true, p_context );
      }
      catch(BridelinException e)
      {
        throw new StorageServerContextFreeException("BatchedOperatorInner:888 Could not load directory entry " + l_dir,
                                                    e);
      }
      if(l_dirOnRightMostPath == null)
      {
        throw new StorageServerContextFreeException("BatchedOperatorInner:891 Could not load directory entry " + l_dir);
      }
    }
    if( l_directoriesToLock.size() > 1 )
    {
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:734", "Preemptively locked directories from " + 
                                         l_directoriesToLock.get(0) + " to " +
                                         l_directoriesToLock.get(l_directoriesToLock.size()-1) );
    }
    else if( l_directoriesToLock.size() == 1 )
    {
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:914",
                                         "Preemptively locked directory " + l_directoriesToLock.get(0).toString() );
    }
    else
    {
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:836",
                                         "No directories were locked for " + m_rightMostDirectoryPath + " and limit " + p_maxNumberOfDirectoriesToLock);
    }
  }

  /**
   * Returns true only when the lock was renewed, so the caller knows whether the context has
   * anything worth committing.
   */
  private boolean refreshSafetyLockIfNeeded(Context p_context) throws BridelinException
  {
    FileSystemEntry l_rootEntry = FileSystem.findEntry(m_entryConfig.getVirtualServer(), m_entryConfig.getRootEntryName(), true, p_context);
    if( l_rootEntry == null || !(l_rootEntry instanceof Directory) )
    {
      throw new EntryMissingException("Root directory " + m_entryConfig.getRootEntryName() + " was not found", p_context);
    }
    LockEntry l_lockEntryArray[] = l_rootEntry.getLocks();
    // The root must carry exactly one lock, and it must have the ID given to the constructor. No
    // lock, several locks, or a different ID is reported as the lock being missing.
    if( l_lockEntryArray == null || l_lockEntryArray.length != 1 || ((Lock)l_lockEntryArray[0]).getLockID() != m_safetyLockID )
    {
      throw new EntryMissingException("The safety lock was not found on root directory " + m_entryConfig.getRootEntryName(), p_context);
    }

    // Seconds left before the lock expires, measured against the current GMT time.
    long l_lockExpires = (l_lockEntryArray[0].getExpirationDate().getTime() - ServletUtil.getGMT().getTime()) / 1000;

    // Renew lock once less than 5/6 of the lock timeout remains
    if( l_lockExpires < 5L * BatchedFileSystemOperator.LOCK_TIMEOUT_SEC / 6L )
    {
      // Example: if the timeout were 600 seconds, the threshold would be 500, so a lock with 480
      // seconds left is renewed for the full timeout and one with 550 left is not.
      l_rootEntry.renewLock(l_lockEntryArray[0], BatchedFileSystemOperator.LOCK_TIMEOUT_SEC);
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:1066", "Refreshed safety lock on root directory " + m_entryConfig.getRootEntryName());
      return true;
    }

    return false;
  }

  /**
   * Fetches, filters and processes one batch in p_context. The result is a failure, a plain
   * success with the remaining-entries flag, or an UP-processing request that defers the rest of
   * the batch's entries.
   */
  private OneBatchResult processOneBatch(Context p_context) throws StorageServerContextFreeException
  {
    // Verify if a kill was requested
    if(m_taskAgent.isKillRequested() || ParameterMaster.isSystemShuttingDown())
    {
      // Kill and shutdown requests are checked only at batch start, and are reported without
      // touching any entry.
      return new OneBatchResult(true, OperationResultType.KILLED_BY_ADMINISTRATOR, "", null);
    }

    // The root is checked only while no entry has been processed yet; a missing root or one that
    // is not a directory counts as a tree change.
    if(m_processedEntryIndex == 0 )
    {
      FileSystemEntry l_rootEntry;
      try
      {
        l_rootEntry = FileSystem.findEntry( m_entryConfig.getVirtualServer(), m_entryConfig.getRootEntryName(), true, p_context );
      }
      catch (BridelinException e)
      {
        return new OneBatchResult(true, OperationResultType.OTHER_FAILURE,
                                  null, e);
      }
      
      if( !(l_rootEntry instanceof Directory) )
      {
        return new OneBatchResult(true, OperationResultType.CHANGED_TREE_WHILE_OPERATING,
                                  null, null);
      }
    }

    List<DirectoryEntry> l_entries = new ArrayList<DirectoryEntry>();
    boolean l_remainingEntriesExist = false;

    try
    {
      // IDs held back by a batch that paused for UP processing take priority. Those entries are
      // reloaded by ID in this context, and that batch's remaining-entries flag is reused, since
      // the iterator has already moved past them.
      if( !m_notProcessedEntryIdsFromPrevBatch.isEmpty() )
      {     
        l_entries =  loadNotProcessedEntriesFromPrevBatch(p_context);
        l_remainingEntriesExist = m_remainingEntriesExistedInPrevBatch;
      }
      else
      {
        l_remainingEntriesExist = getEntriesForOneBatch(m_batchSize, l_entries, p_context);
      }
    }
    catch(EntryMissingException e)
    {
      return new OneBatchResult(l_remainingEntriesExist, OperationResultType.CHANGED_TREE_WHILE_OPERATING,
                                null, e);
    }
    catch(BridelinException e)
    {
      return new OneBatchResult(l_remainingEntriesExist, OperationResultType.OTHER_FAILURE,
                                null, e);
    }

    
    // An empty fetch, even on the first batch, is reported as CHANGED_TREE_WHILE_OPERATING.
    if(l_entries.size() == 0)
    {
      return new OneBatchResult(l_remainingEntriesExist, OperationResultType.CHANGED_TREE_WHILE_OPERATING,
                                null, null);
    }
    else
    {    
      // The filter may drop entries, so the processed counts below include only entries that
      // passed it.
      if(m_operationConfig.getFilter() != null)
      {
        try
        {
          l_entries = m_operationConfig.getFilter().filterEntries(l_entries, m_entryConfig.getRootEntryName(), p_context);  
        }
        catch(BridelinException l_e)
        {
          return new OneBatchResult(l_remainingEntriesExist, OperationResultType.FILTERING_FAILURE,
                                    null, l_e);
        }
      }

      int l_entriesProcessedInBatch = 0;
      for(FileSystemEntry l_entry : l_entries)
      {
        if(m_operationConfig.getTraversalType() == TraversalType.DOWN_ONLY)
        {
          OneBatchResult l_oneEntryResult = doOperationOnOneEntry(l_entry, TraversingDirection.TR_DOWN, l_remainingEntriesExist, p_context);
          if(l_oneEntryResult.isSuccess() == false)
          {
            return l_oneEntryResult;
          }
        }
        else
        {
          OneBatchResult l_traversalResult = processTraversalDownAndUp(l_entry, p_context);
          if(l_traversalResult.isSuccess() == false)
          {
            return new OneBatchResult( l_remainingEntriesExist,
                                       l_traversalResult.getResultType(),
                                       l_traversalResult.getFailedEntryName(), l_traversalResult.getExceptionThrown() );
          }

          // The entry that raised the request has not been counted and is the first stored ID. The
          // next batch therefore retries it, after UP processing has moved the right-most path to
          // the common ancestor.
          if( l_traversalResult.getRootDirectoryForUpOperation() != "" )
          {
            // subtree processing not in this context. The remaining entries are stored for the next batch
            m_processedEntryIndex += l_entriesProcessedInBatch;
            m_remainingEntriesExistedInPrevBatch = l_remainingEntriesExist;
            storeNotProcessedEntryIds(l_entries, l_entriesProcessedInBatch);

            BatchedFileSystemOperator.logTrace("BatchedOperatorInner:969", "Processed " + m_processedEntryIndex + " entries. UP processing will start in new batch");
            return new OneBatchResult(l_traversalResult.getRootDirectoryForUpOperation());
          }
        }
        l_entriesProcessedInBatch++;
      }

      // When nothing remains and every directory up to the root's parent is loaded here, the final
      // UP walk runs in this batch's context. doOperation then finds the right-most path at the
      // root's parent and skips its own final pass.
      String l_rootEntryParent = getParentNameFor(m_entryConfig.getRootEntryName());
      if( !l_remainingEntriesExist &&
          m_operationConfig.getTraversalType() == TraversalType.DOWN_AND_UP &&
          !existsNotLoadedDirForUpProcessing(l_rootEntryParent, p_context) )
      {
        OneBatchResult l_result = doAllUpOperations(l_rootEntryParent, p_context);
        if(l_result.isSuccess() == false)
        {
          return l_result;
        }
      }

      m_processedEntryIndex += l_entriesProcessedInBatch;
      String l_lastEntryMsg = l_entries.size() > 0 ? (" Last entry: " + l_entries.get( l_entries.size() - 1 ).getName()) : "";
      BatchedFileSystemOperator.logTrace("BatchedOperatorInner:546", "Processed " + m_processedEntryIndex + " entries." + l_lastEntryMsg);
    }
    return returnOneBatchSuccess(l_remainingEntriesExist);
  }

  private List<DirectoryEntry> loadNotProcessedEntriesFromPrevBatch(Context p_context) throws StorageServerException
  {
    List<DirectoryEntry> l_entries = new ArrayList<DirectoryEntry>();
    // Every stored ID must still resolve, or the batch fails as a tree change. The stored list is
    // replaced only after all of them have loaded.
    for( String l_entryId : m_notProcessedEntryIdsFromPrevBatch )
    {
      DirectoryEntry l_entry = DirectoryEntry.findFromEntryID( l_entryId, true, (ContextImpl)p_context );
      if( l_entry != null )
      {
        l_entries.add( l_entry );
      }
      else
      {
        throw new EntryMissingException("Entry not found. ID: " + l_entryId, p_context);
      }
    }
    m_notProcessedEntryIdsFromPrevBatch = new ArrayList<String>();
    return l_entries;
  }

  private void storeNotProcessedEntryIds(List<DirectoryEntry> l_entries, int l_entriesProcessedInBatch)
  {
    m_notProcessedEntryIdsFromPrevBatch = new ArrayList<String>();
    // Copies the IDs from the first unprocessed index to the end of the list; when the index
    // equals the size, nothing is stored.
    for( DirectoryEntry l_entry : l_entries.subList( l_entriesProcessedInBatch, l_entries.size() ) )
    {
      m_notProcessedEntryIdsFromPrevBatch.add( l_entry.getEntryID() );
    }
  }

  private OneBatchResult doOperationOnOneEntry(FileSystemEntry p_entry, TraversingDirection p_direction, boolean p_remainingEntriesExist, Context p_context)
  {
    try
    {
      // With a safety lock, a directory without any lock stops the batch as a tree change before
      // the operation touches it.
      if(m_failIfUnlockedDirectoryFound)
      {
        if( p_entry instanceof Directory && !p_entry.hasExistingLocks() )
        {
          return new OneBatchResult( p_remainingEntriesExist, OperationResultType.CHANGED_TREE_WHILE_OPERATING,
                                     p_entry.getName(), null );
        }

      }

      m_operationConfig.getOperation().doOperationOnOneEntry(p_entry, p_direction, p_context);
      return returnOneBatchSuccess(p_remainingEntriesExist);
    }
    catch(BridelinException l_ex)
    {
      // Exceptions thrown by the operation itself become OPERATION_FAILURE with the entry's name,
      // kept apart from tree-change and generic failures.
      return new OneBatchResult( p_remainingEntriesExist, OperationResultType.OPERATION_FAILURE,
                                 p_entry.getName(), l_ex );
    }
  }

  // Currently processed directory path is called the right-most path. It is on the rightmost side of the recursion call trees hierarchy.
  private OneBatchResult processTraversalDownAndUp(FileSystemEntry p_entry, Context p_context) throws StorageServerContextFreeException
  {
    OneBatchResult l_upOperationsResult = null;
    // True both for entries under the right-most path and for entries whose name merely starts
    // with it, such as /r/ab when the path is /r/a; the slash check below tells the two apart.
    if( p_entry.getName().startsWith( m_rightMostDirectoryPath ) )
    {
      if( p_entry.getName().startsWith( m_rightMostDirectoryPath + "/" ) || p_entry.getName().equals(m_entryConfig.getRootEntryName()) )
      {
        // entry is below the m_rightMostDirectoryPath in the right-most path
      }
      else
      {
        // entry is not below the m_rightMostDirectoryPath. Up process its not UP processed children first
        OneBatchResult l_dirsProcessingResult = processDirsNotOnRightMostPath(m_rightMostDirectoryPath, p_context);
        // A prefix-sharing entry such as /r/ab takes over from /r/a without any climbing. /r/a's
        // pending children are UP-processed now, and /r/a itself goes into the pending set, to be
        // UP-processed when its parent is.
        if(l_dirsProcessingResult.isSuccess() == false)
        {
          return l_dirsProcessingResult;
        }

        // the directory leaves the right-most path and is added to the not-UP-processed structure
        m_directoriesNotUpProcessed.add(m_rightMostDirectoryPath);
      }

      // A directory becomes the right-most path itself, while a non-directory entry makes its
      // parent the right-most path.
      if( p_entry instanceof FileSystemDirectory )
      {
        // currently processed dir deeper in the right-most path
        m_rightMostDirectoryPath = p_entry.getName();
      }
      else
      {
        // file (am assuming that all non-directory entries are files)
        m_rightMostDirectoryPath = getParentNameFor(p_entry.getName());
      }
    }
    else
    {
      // entry is not in the current right-most path
      String l_rootDirectoryForUpOperation = getLowestCommonAncestor(m_rightMostDirectoryPath, p_entry.getName());

      // If some directory between the right-most path and the common ancestor is not cached in
      // this context, the entry is left for the next batch and the UP processing runs in new
      // contexts instead.
      if(existsNotLoadedDirForUpProcessing(l_rootDirectoryForUpOperation, p_context) == true)
      {
        // Some directories between the lowest common ancestor and the right-most path are not loaded in this context.
        // The UP processing is done in new contexts and the traversal continues in the next batch.
        return new OneBatchResult(l_rootDirectoryForUpOperation);
      }

      // currently processed path is not the right-most path anymore
      l_upOperationsResult = doAllUpOperations(l_rootDirectoryForUpOperation, p_context);
      if(l_upOperationsResult.isSuccess() == false)
      {
        return l_upOperationsResult;
      }

      // new path is starting. it becomes new the right-most path.
      if( p_entry instanceof FileSystemDirectory )
      {
        // currently processed dir deeper in the right-most path
        m_rightMostDirectoryPath = p_entry.getName();
      }
      else
      {
        // file (am assuming that all non-directory entries are files)
        m_rightMostDirectoryPath = getParentNameFor(p_entry.getName());
      }
    }

    // The DOWN operation runs only after any UP operations, so the directories on the old path are
    // finished before the new branch begins.
    OneBatchResult l_oneEntryResult = doOperationOnOneEntry(p_entry, TraversingDirection.TR_DOWN, true, p_context);
    if(l_oneEntryResult.isSuccess() == false)
    {
      return l_oneEntryResult;
    }

    if(l_upOperationsResult != null)
    {
      // Return the result of the UP operations done earlier
      return l_upOperationsResult;
    }

    // UP operations for the right-most path are done later: when an entry outside of it is reached,
    // or when the whole operation finishes.
    return returnOneBatchSuccess(true);
  }

  private static ComputedBatchSizes computeUpAndDownBatchSizes(long p_configuredBatchSize, CommitPolicy p_commitPolicy, Context p_context) throws TransactionLimitExceededException
  {
    // Starts from the read-entry transaction limit. ALWAYS_COMMIT replaces it with the
    // changed-entry limit, since the changes are kept. A value of -1 falls back to the
    // big-operations batch size.
    long l_limit = Parameters.getTransactionReadEntryLimit();
    if( l_limit == -1 )
    {
      l_limit = Parameters.getBigOperationsBatchSize();
    }

    if(p_commitPolicy == CommitPolicy.ALWAYS_COMMIT)
    {
      l_limit = Parameters.getTransactionChangedEntryLimit();
    }
    if(l_limit == -1)
    {
      l_limit = Parameters.getBigOperationsBatchSize();
    }

    // For operation to complete, the batch size cannot be too small; the minimum batch size is 10.
    if(l_limit < 10)
    {
      // A limit below 10 throws TransactionLimitExceededException, so no operation runs with a
      // tiny batch.
      throw new TransactionLimitExceededException("Cannot execute the operation with batch size smaller than 10.", null, p_context);
    }
    else if( l_limit > 200)
    {
      // Keeps a margin under the transaction limit: 50 for limits above 200 and 3 otherwise, for
      // example 1000 becomes 950 and 100 becomes 97.
      l_limit -= 50;
    }
    else
    {
      l_limit -= 3;
    }

    // If user configured lower limit for a batch, that limit is used
    if(p_configuredBatchSize < l_limit)
    {
      // A configured size below the computed limit wins. Since configured sizes of 3 or more pass
      // validation, the batch can be smaller than 10 here.
      l_limit = p_configuredBatchSize;
    }

    // One fifteenth, rounded down, is held back for UP operations. For example, 97 gives 6 UP and
    // 91 DOWN entries, and a configured size of 10 gives 0 UP and 10 DOWN.
    long l_upBatchSize = l_limit / BATCH_SIZE_TO_UP_BATCH_SIZE_RATIO;
    long l_downBatchSize = l_limit - l_upBatchSize;
    ComputedBatchSizes l_batchSizes = new ComputedBatchSizes(l_downBatchSize, l_upBatchSize);

    return l_batchSizes;
  }

  private void verifyAndStoreOperationConfig(BatchedOperationConfig p_operationConfig) throws StorageServerContextFreeException
  {
    // These null checks let the rest of the class use the operation, policy, entry type and
    // traversal type without testing for null.
    if(p_operationConfig == null)
    {
      throw new StorageServerContextFreeException("Operation config is null");
    }
    if(p_operationConfig.getOperation() == null)
    {
      throw new StorageServerContextFreeException("Operation null when setting current Operation config");
    }
    if(p_operationConfig.getCommitPolicy() == null)
    {
      throw new StorageServerContextFreeException("Commit policy null when setting current Operation config");
    }
    if(p_operationConfig.getTargetEntryType() == null)
    {
      throw new StorageServerContextFreeException("Target Entry Type null when setting current Operation config");
    }
    if(p_operationConfig.getTraversalType() == null)
    {
      throw new StorageServerContextFreeException("Traversal Type null when setting current Operation config");
    }
    if(p_operationConfig.getBatchSize() < 3)
    {
      throw new StorageServerContextFreeException("Incorrect value for batch size: " + p_operationConfig.getBatchSize());     
    }

    m_operationConfig = p_operationConfig;
  }

  private String getParentNameFor(String p_dirName)
  {
    // The filesystem root maps to the empty string, which no path under the operation root starts
    // with, so upward walks bounded by startsWith checks stop there.
    if("/".equals(p_dirName))
    {
      return "";
    }  
    return FileSystemUtil.getParentFullName(p_dirName);
  }

  private long[] getNumberOfCommittedObjects()
  {
    // Returns a one-element array. It is zero unless the policy is ALWAYS_COMMIT, because
    // otherwise every batch is rolled back.
    return m_operationConfig.getCommitPolicy() == CommitPolicy.ALWAYS_COMMIT ? new long[]{ m_numberOfCommitedObjects } : new long[]{ 0 };
  }

  private OneBatchResult returnOneBatchSuccess(boolean p_remainingEntriesExist)
  {
    return new OneBatchResult(p_remainingEntriesExist, OperationResultType.SUCCESS, null, null);
  }

  private BatchedOperationConfig m_operationConfig = null;
  private EntryConfigInner m_entryConfig = null;
  ServerTaskAgent m_taskAgent = null;
  /**
   * Directories that left the right-most path by a prefix-sharing move before their UP operation.
   * Each is removed once UP-processed, and any still here after the final pass fail the run.
   */
  private Set<String> m_directoriesNotUpProcessed = new HashSet<String>();
  /**
   * Created on the first fetch and reused afterwards, so each batch continues reading where the
   * previous one stopped.
   */
  DirectoryContentIterator m_directoryContentIterator = null;
  /**
   * Entries processed so far. It grows at the end of each batch or when a batch pauses for UP
   * processing, and while it is zero processOneBatch first checks the root.
   */
  private long m_processedEntryIndex = 0;
  private int m_batchesProcessed = 0;
  /**
   * The directory currently being descended. It starts as the root entry and ends at the root's
   * parent once the final UP walk has run.
   */
  private String m_rightMostDirectoryPath = null;
  /**
   * Copied from m_processedEntryIndex after each batch's commit or rollback succeeds, so it lags
   * behind while a batch is in progress.
   */
  private long m_numberOfCommitedObjects = 0;
  private long m_batchSize = 0;
  private long m_upOperationMaxBatchSize = 0;
  private boolean m_failIfUnlockedDirectoryFound = false;
  private int m_safetyLockID = 0;
  /**
   * Root entry count taken on the first fetch and compared after each later fetch while
   * m_checkDirSizeChange is set.
   */
  private long m_numberOfEntriesInRoot = 0;
  private boolean m_checkDirSizeChange = false;
  /**
   * IDs of entries that a batch left unprocessed when it paused for UP processing; the next batch
   * reloads them before reading from the iterator.
   */
  private List<String> m_notProcessedEntryIdsFromPrevBatch = new ArrayList<String>();
  private boolean m_remainingEntriesExistedInPrevBatch = false;

  // Upper limit of entries in the root directory tree for which changes of the tree size are checked.
  private final int MAX_ENTRIES_IN_ROOT_CHECK = RuntimeProperties.getInstance().getIntegerValue("BatchedOperatorInner.maxEntriesInRootCheck", 50000);
  /**
   * Divisor for the UP share of the batch limit in computeUpAndDownBatchSizes.
   */
  private static final int BATCH_SIZE_TO_UP_BATCH_SIZE_RATIO = 15;
  /**
   * Divisor for the margin kept free in canDirectoryBeProcessedInOneBatch: a tenth of the batch
   * size.
   */
  private static final int DO_NOT_LOCK_RATIO = 10;

  static
  {
    // Registers this class's identifier string with ClassVersionCache when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedOperatorInner.java#26 $");
  }
}
