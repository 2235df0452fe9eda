package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationResult;
import com.bridelin.storageServer.permissions.batched.AccessControlEntryOperation;
import com.bridelin.util.XSSLog;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides a set of static methods, which are used for unspecific 
 * operations in package com.bridelin.fileSystem.batchedProcessing.
 */
public class BatchedProcessingUtils
{
	/**
	 * Creates a success result. 
	 */
	public static LargeOperationResultImpl createSuccessResult(boolean p_entriesModified, boolean p_unlockOfSafetyLockFailed)
	{
		// The constructor flags after the success flag follow the order modified, locking failure,
		// locked by other operation, tree modified, and unlock flag; the failed path is empty on
		// success.
		return new LargeOperationResultImpl( true, p_entriesModified, false, false, false, p_unlockOfSafetyLockFailed, null, "", false, false );
	}
	
	/**
	 * Creates a failure result and creates a log entry if tracing is turned on. Always use 
	 * this method when creating a failure result so there is a definite trace of the failure.
	 */
	public static LargeOperationResult createFailureResultAndLogTrace(BridelinException p_exception, String p_pathOfFailedEntry, String p_place, 
			String p_message, boolean p_unlockMayBeNeeded)
	{
		// Logging happens only when large-operation tracing is on, but the failure result is
		// returned either way.
		if (XSSLog.m_bLargeOperationsTrace)
		{
			String l_additionalInfo = "";
			if (!StringUtils.isBlank(p_pathOfFailedEntry))
			{
				l_additionalInfo += " Failed entry: "+p_pathOfFailedEntry;
			}
			if (p_exception != null)
			{
				l_additionalInfo += " Exception thrown: "+p_exception.getClass();
				l_additionalInfo += "\nException trace: "+p_exception.getStackTraceAsString();
			}
			XSSLog.log(54, p_place, p_message + "\n" + l_additionalInfo);
		}
		return new LargeOperationResultImpl( false, false, false, false, false, p_unlockMayBeNeeded, p_exception, 
				p_pathOfFailedEntry, false, false );
	}
	
	/**
	 * Creates an API result from the operation result. 
	 */
	public static LargeOperationResult createApiResult(OperationResult p_batchedOperationResult)
	{
		return createApiResult(p_batchedOperationResult, null);
	}
	
	/**
	 * Method maps internal operation result to API result. If p_failedEntries is not null and 
	 * contains at least one failed entry, the result is a failure and the first problem entry 
	 * name is reported as the failed entry.
	 */
	public static LargeOperationResult createApiResult(OperationResult p_batchedOperationResult, AccessControlEntryOperation.FailedEntries p_failedEntries)
	{
		if (p_batchedOperationResult  == null)
		{
			throw new IllegalArgumentException("Received null parameter p_batchedOperationResult");	
		}

		boolean l_anyEntriesFailed = false;
		{
			if (p_failedEntries != null)
			{
				l_anyEntriesFailed = p_failedEntries.getFailedEntriesCount() > 0;
			}

		}
				
		// Any committed object at all counts as modified, even when the overall result is a
		// failure.
		boolean l_entriesModified = p_batchedOperationResult.getMinimumNumberOfUniqueCommitedObjects()>0;
		
		// if p_batchedOperationResult was success and no entries failed everything is OK
		if (p_batchedOperationResult.isSuccess()==true && l_anyEntriesFailed == false)
		{
			boolean l_unlockingFailed = p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.UNLOCKING_FAILURE ;
			return createSuccessResult(l_entriesModified, l_unlockingFailed);
		}
		
		boolean l_lockingFailure = p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.LOCKING_FAILURE;
		boolean l_lockedByOtherBigOperation= p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.OTHER_BIG_OP_LOCK_FOUND;
		// Tree changes found while locking and while operating are reported as the same flag.
		boolean l_treeWasModified = p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.CHANGED_TREE_WHILE_LOCKING
		|| p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.CHANGED_TREE_WHILE_OPERATING;
		boolean l_entryLimitExceeded = p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.ENTRY_LIMIT_EXCEEDED;
		boolean l_killedByAdmin = p_batchedOperationResult.getResultType() == OperationResult.OperationResultType.KILLED_BY_ADMINISTRATOR;

		// Takes the first problem entry name; this assumes the problem name list is non-empty
		// whenever the failed count is positive.
		String l_failedEntryName = l_anyEntriesFailed ?
									p_failedEntries.getProblemEntriesNames().get(0) :
									p_batchedOperationResult.getPathOfFailedEntry();
		
		return new LargeOperationResultImpl( false, 
											l_entriesModified, 
											l_lockingFailure, 
											l_lockedByOtherBigOperation, 
											l_treeWasModified, 
											p_batchedOperationResult.unlockMayBeNeeded(),
											p_batchedOperationResult.getExceptionThrown(),
											l_failedEntryName,
											l_entryLimitExceeded,
											l_killedByAdmin);
	}
	
	
	/**
	 * Method rolls back the given context. Calling of this method should be the last 
	 * access to context within try-catch block.
	 * 
	 * If context is used for some operation, which is not read-only, this method will throw
	 * an exception. I.e. context cannot be used to rollback any work.
	 */
	public static void checkAndCleanupContext(Context p_context) throws StorageServerException
	{
		if (p_context == null)
		{
			throw new IllegalArgumentException("Received null parameter p_context");
		}
		// Only a context that has done read-only work may be cleaned up, because the rollback
		// below would silently discard any writes.
		if (((ContextImpl)p_context).isDirty() )
		{
			throw new StorageServerException("Context was already used for an operation, which was not read-only",
						p_context);
		}		

		try
		{
			p_context.rollbackContext();
			// Clears only the local parameter; the caller's reference still points to the
			// rolled-back context.
			p_context = null;
		}
		catch(BridelinException l_e)
		{
			throw new StorageServerException("Context cleanup failed", l_e, p_context);
		}
			
	}

	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedProcessingUtils.java#8 $");
	}
	
}
