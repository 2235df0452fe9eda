/*
 * Holds the outcome of a batched operation and answers the LargeOperationResult queries from it.
 * Its flags, exception and failed path are set once in the constructor and have no setters. Most
 * queries return a single field, but isRerunNeeded and hasLockingFailed each combine two flags.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationResult;

import org.apache.commons.lang.StringUtils;

public class LargeOperationResultImpl
implements LargeOperationResult
{

				public LargeOperationResultImpl(boolean p_operationSuccessful,
								boolean p_entriesChanged,
								boolean p_lockingFailed,
								boolean p_lockedByOtherBigOperation,
								boolean p_treeWasModified,
								boolean p_unlockMayBeNeeded,
								BridelinException p_exception,
								String p_pathOfFailedEntry,
								boolean p_entryLimitExceeded,
								boolean p_killedByAdministrator)
				{
						m_operationSuccessful = p_operationSuccessful;
						m_lockingFailed = p_lockingFailed;
						m_lockedByOtherBigOperation = p_lockedByOtherBigOperation;
						m_treeWasModified = p_treeWasModified;
						m_unlockMayBeNeeded = p_unlockMayBeNeeded;
						m_exception = p_exception;
						m_pathOfFailedEntry = p_pathOfFailedEntry;
						m_entriesChanged = p_entriesChanged;

						// A null, empty or whitespace-only path, e.g. "  ", is stored as null, so
						// callers only need to test getPathOfFailedEntry for null.
						if (StringUtils.isBlank(m_pathOfFailedEntry))
						{
								m_pathOfFailedEntry = null;
						}

						m_entryLimitExceeded = p_entryLimitExceeded;
						m_killedByAdministrator = p_killedByAdministrator;
				}


				@Override
				public boolean isSuccess()
				{
						return m_operationSuccessful;
				}


				@Override
				public boolean isRerunNeeded()
				{
						// A rerun is reported only for a failed operation that had already changed
						// entries. A success, or a failure before any entry changed, returns
						// false.
						return !m_operationSuccessful && m_entriesChanged;
				}


				@Override
				public boolean hasLockingFailed()
				{
						// Being blocked by another big operation also counts as a locking failure,
						// so this is true whenever hasLockingFailedOtherOperationRunning is; that
						// method tells the two causes apart.
						return m_lockingFailed
										|| m_lockedByOtherBigOperation;
				}


				@Override
				public boolean hasLockingFailedOtherOperationRunning()
				{
						return m_lockedByOtherBigOperation;
				}


				@Override
				public boolean failedAfterTreeModified()
				{
						return m_treeWasModified;
				}

				@Override
				public boolean unlockMayBeNeeded()
				{
						return m_unlockMayBeNeeded;
				}


				@Override
				public BridelinException getExceptionThrown()
				{
						return m_exception;
				}


				@Override
				public String getPathOfFailedEntry()
				{
						return m_pathOfFailedEntry;
				}


				@Override
				public boolean entryLimitExceeded()
				{
						return m_entryLimitExceeded;
				}


				/**
				 * @return true if the processing has been stopped by an administrator
				 *
				 */
				@Override
				public boolean terminatedByAdministrator()
				{
						return m_killedByAdministrator;
				}


				/**
				 * These defaults are overwritten by every constructor call, and nothing changes
				 * them afterwards.
				 */
				private boolean m_operationSuccessful = false;
				private boolean m_entriesChanged = false;
				private boolean m_lockingFailed = false;
				private boolean m_lockedByOtherBigOperation = false;
				private boolean m_treeWasModified = false;
				private boolean m_unlockMayBeNeeded = false;
				private BridelinException m_exception = null;
				private String m_pathOfFailedEntry = null;
				private boolean m_entryLimitExceeded = false;
				private boolean m_killedByAdministrator = false;


				static
				{
						ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/LargeOperationResultImpl.java#8 $");
				}
}
