package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.DirectoryEntryBigOperations;
import com.bridelin.fileSystem.EntryLockedByCurrentUserException;
import com.bridelin.fileSystem.EntryLockedByLargeOperationException;
import com.bridelin.fileSystem.Lock;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.OperationResult.OperationResultType;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.admin.taskmanager.TaskAgentHolder;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.OperationTerminatedOnRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * <p>Public interface for processing operations on whole directory trees. User specifies root entry of the tree
 * which should be changed during the operation and provides class which implement operations.
 * Class offers also ways how operation locking and transactions should be handled.</p>
 */
public class BatchedFileSystemOperator implements TaskAgentHolder
{
	static void logOperationException(String p_place, String p_message, BridelinException p_exception)
	{
		XSSLog.logException(19, p_place, p_message, p_exception);
	}


	static void logTrace(String p_place, String p_message)
	{
		if(XSSLog.m_bLargeOperationsTrace)
		{
			XSSLog.log(54, p_place, p_message);
		}
	}


	static class LoggingException extends BridelinException
	{
		LoggingException(String p_operationResultTypeString)
		{
			super(p_operationResultTypeString);
		}
	}

	/*
	 * -----------------------------------------------------
	 * --- VARIOUS OPERATION CONFIGURATION ENUMS
	 * -----------------------------------------------------
	 */

	/**
	 * User can use this enum to specify type of entries which could be affected by operations.
	 */
	public enum TargetEntryType
	{
		FILES_ONLY,
		FOLDERS_ONLY,
		FILES_AND_FOLDERS
	}

	/**
	 * User can specify depth of operation
	 */
	public enum Depth
	{ 
		DEPTH_1,
		DEPTH_INFINITY 
	}

	/**
	 * User can specify if operation should be committed or rolled back
	 */
	public enum CommitPolicy
	{
		// ALWAYS_COMMIT
		// Batch is committed.
		ALWAYS_COMMIT,

	    // ALWAYS_ROLLBACK
	   	// Batch is rolled back; the operation is treated as read-only.
	    ALWAYS_ROLLBACK,    		
	}

	/**
	 * User can specify locking policy of operation
	 */
	public enum LockingPolicy
	{
		// LOCK_WITH_FAIL_ON_ALL_LOCKS_FOUND
		// Operation locks whole tree during operation and unlocks at the end of the operation.
		// If locking fails for any reason the operation is stopped.
		LOCK_WITH_FAIL_ON_ALL_LOCKS_FOUND,

	    // LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND
	    // Operation locks whole tree during operation and unlocks at the end of the operation.
  		// If locking fails the operation continues only if the entry is locked by another lock of the current user.
	    LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND,

	    // LOCK_WITHOUT_FAIL
	    // Operation locks whole tree during the operation. If locking fails the operation continues.
  		LOCK_WITHOUT_FAIL,

	    // NO_LOCKING
	    // The whole tree affected by the operation will not be locked.
		NO_LOCKING,
	}

	/**
	 * User can specify direction of tree traversal
	 */
	public enum TraversalType
	{
		DOWN_ONLY,
		DOWN_AND_UP
	}


	/*
	 * -----------------------------------------------------
	 * --- CONSTRUCTORS AND SETUP METHODS
	 * -----------------------------------------------------
	 */

	/**
	 * @param p_operationConfig configuration of operation that will be done on batch.
	 *
	 * @param p_entryName Path of the root directory of the tree affected by the operation.
	 * @param p_user
	 * @param p_prop
	 *
	 * @throws com.bridelin.fileSystem.StorageServerContextFreeException
	 */
	public BatchedFileSystemOperator(BatchedOperationConfig p_operationConfig,
									 String p_entryName,
	 								 VirtualServer p_virtualServer,
									 UserBase p_user,
									 Properties p_prop, ContextConfigData p_contextConfigData,
	 								 LockingPolicy p_lockingPolicy,
	 								 int p_operationType)
	throws StorageServerContextFreeException
	{
		this(makeOneMemberList(p_operationConfig), p_entryName, p_virtualServer, p_user, p_prop, 
			p_contextConfigData, p_lockingPolicy, p_operationType);
	}


	/**
	 * @param p_operationConfigList List of operations that will be done on batch.
	 *
	 * @param p_entryName Path of the root directory of the tree affected by the operation.
	 * @param p_user
	 * @param p_prop
	 *
	 * @throws com.bridelin.fileSystem.StorageServerContextFreeException
	 */
	public BatchedFileSystemOperator(List<BatchedOperationConfig> p_operationConfigList,
									 String p_entryName,
	 								 VirtualServer p_virtualServer,
									 UserBase p_user,
									 Properties p_prop, ContextConfigData p_contextConfigData,
	 								 LockingPolicy p_lockingPolicy,
	 								 int p_operationType)
	throws StorageServerContextFreeException
	{
		this(p_operationConfigList, p_entryName, p_virtualServer, p_user, p_prop, p_contextConfigData,
			 p_lockingPolicy, p_operationType, null);
	}


	/**
	 * @param p_operationConfigList List of operations that will be done on batch
	 *
	 * @param p_entryName Path of the root directory of the tree affected by the operation.
	 * @param p_user
	 * @param p_prop
	 * @param p_taskAgent externally specified task agent, or null to create a new one
	 *
	 * @throws StorageServerContextFreeException
	 */
	public BatchedFileSystemOperator(List<BatchedOperationConfig> p_operationConfigList,
									 String p_entryName,
	 								 VirtualServer p_virtualServer,
									 UserBase p_user,
									 Properties p_prop,
									 ContextConfigData p_contextConfigData,
	 								 LockingPolicy p_lockingPolicy,
	 								 int p_operationType,
	 								 ServerTaskAgent p_taskAgent)
	throws StorageServerContextFreeException
	{
		// Locking policies that fail on found locks are rejected when every operation is
		// read-only, that is, when no config uses ALWAYS_COMMIT. An empty config list counts as
		// all read-only and is rejected for these two policies.
		if(p_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_LOCKS_FOUND
		   || p_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND)
		{
			boolean l_allOperationsAreReadonly = true;
			for(BatchedOperationConfig l_oneOperationConfig: p_operationConfigList)
			{
				if(l_oneOperationConfig.getCommitPolicy() == CommitPolicy.ALWAYS_COMMIT)
				{
					l_allOperationsAreReadonly = false;
					break;
				}
			}
			if(l_allOperationsAreReadonly)
			{
				throw new StorageServerContextFreeException(
					"Locking policy " +  p_lockingPolicy.toString() + " cannot be used for read-only operations");
			}
		}

		// Any locking policy forbids both a positive timeout and ignoring directory tree changes,
		// so these options are open only with NO_LOCKING.
		if(p_lockingPolicy != LockingPolicy.NO_LOCKING)
		{
			for(BatchedOperationConfig l_oneOperationConfig: p_operationConfigList)
			{
				if(l_oneOperationConfig.getTimeoutInSeconds() > 0)
				{
					throw new StorageServerContextFreeException("Timeout cannot be set for operations which use locking." +
					                                            " Operation " + l_oneOperationConfig.getOperation().
						                                            getOperationNameForLogging() + " has configured timeout " +
					                                            l_oneOperationConfig.getTimeoutInSeconds());
				}

				if(l_oneOperationConfig.shouldIgnoreDirectoryTreeChanges())
				{
					throw new StorageServerContextFreeException("Operations which use locking cannot be configured " +
					                                            " to ignore directory tree changes. Invalid operation: " +
					                                            l_oneOperationConfig.getOperation().
						                                            getOperationNameForLogging() );
				}

			}
		}

		m_operationConfigList = p_operationConfigList;
		m_lockingPolicy = p_lockingPolicy;
		// One committed-object count per configured operation, indexed in the same order as the
		// config list and filled in by doAllUnlockedOperations.
		m_arrayOfCommitedObjectNumbers = new long[m_operationConfigList.size()];
		m_entryConfig = new EntryConfig(p_entryName, p_virtualServer, p_user, p_prop, p_contextConfigData);
		m_operationType = p_operationType;
		m_taskAgent = p_taskAgent;
	}


	/**
	 * Starts processing batches. Start processing is not possible if already started processing.
	 */
	public OperationResult doOperation()
	{
		// Single-use guard: the first call clears the flag and every later call returns
		// OTHER_FAILURE without doing any work.
		if(m_operatorNotUsed)
		{
			m_operatorNotUsed = false;
		}
		else
		{
			// It is not possible to reuse the object
			return returnOtherFailureAndLog(null);
		}

		OperationResult l_return = null;
		DirectoryEntry l_rootEntry = null;
		boolean l_ensureOneBatchProcessing = false;
		Context l_context = null;

		try
		{
			// An external agent marks this as part of a larger task, so the finally block below
			// leaves that agent running; only an agent created here is finished here.
			if(m_taskAgent != null)
			{
				m_thisIsStandaloneOperation = false;
				logTrace("BatchedFileSystemOperator:280",
				         "Using externally specified agent ID " + m_taskAgent.getTaskId() +
				         " for operation of type " + m_taskAgent.getOperationType());
			}
			else
			{
				m_taskAgent = new ServerTaskAgent(this, m_entryConfig.getUser(), true, getClass().getSimpleName());
				m_taskAgent.setOperationType(m_operationType);
				m_taskAgent.setTaskCanBeKilled();
				logTrace("BatchedFileSystemOperator:282",
				         "Created task agent ID " + m_taskAgent.getTaskId() +
				         " for operation of type " + m_operationType );
			}
			// Starting is skipped when the agent is already running, so an external agent can be
			// passed in either state.
			m_taskAgent.startIfNotStarted(m_entryConfig.isUserAdminOrSuperuser());
		}
		catch(BridelinException l_ex)
		{
			return returnOtherFailureAndLog(l_ex);
		}

		try
		{
			try
			{
				l_context = m_entryConfig.createNewContext(m_taskAgent);
				// Anything other than a Directory at the root path, including a missing entry, is
				// reported as CHANGED_TREE_WHILE_OPERATING rather than as a failure to find the
				// entry.
				l_rootEntry = (DirectoryEntry)FileSystem.findEntry(m_entryConfig.getVirtualServer(), m_entryConfig.getRootEntryName(), false, l_context);
				if(l_rootEntry instanceof Directory)
				{

				}
				else
				{
					l_return = new OperationResult(
						m_entryConfig.getRootEntryName(), "",
						OperationResultType.CHANGED_TREE_WHILE_OPERATING,
						m_arrayOfCommitedObjectNumbers, m_entryConfig.getRootEntryName(), null);
					return l_return;
				}
			}
			catch(BridelinException l_ex)
			{
				l_return = returnOtherFailureAndLog(l_ex);
				return l_return;
			}

			// if there are more than X entries to process, processing should stop
			long l_numberOfEntriesToProcess = 0;
			try
			{
				int l_maxNumberOfEntriesToProcess = Parameters.getLargeOperationUserEntryLimit();
				// The entry limit applies only to users who are neither admin nor superuser, and a
				// limit of -1 turns it off.
				if(! m_entryConfig.isUserAdminOrSuperuser())
				{
					if(l_maxNumberOfEntriesToProcess != -1)
					{
						// Counting stops shortly after the larger of the entry limit and the batch size
						long l_stopCountingAt = l_maxNumberOfEntriesToProcess > m_operationConfigList.get(0).getBatchSize() ?
							l_maxNumberOfEntriesToProcess : m_operationConfigList.get(0).getBatchSize();
					    // Counting is capped at max(limit, batch size) + 10, so the count stays
					    // bounded on huge trees while still being able to go above the limit. With
					    // limit 1000 and batch size 200, counting stops near 1010, which is enough
					    // to exceed 1000.
					    l_numberOfEntriesToProcess = ((Directory)l_rootEntry).getNumberOfEntriesContained(l_stopCountingAt + 10);
						if( l_numberOfEntriesToProcess > l_maxNumberOfEntriesToProcess)
						{
							l_return = new OperationResult(
								m_entryConfig.getRootEntryName(), "", OperationResultType.ENTRY_LIMIT_EXCEEDED,
								m_arrayOfCommitedObjectNumbers, "", null);
							return l_return;
						}
					}
				}
			}
			catch(BridelinException l_ex)
			{
				l_return = returnOtherFailureAndLog(l_ex);
				return l_return;
			}

			// Check if the tree can be processed in a single batch
			if(m_lockingPolicy != LockingPolicy.NO_LOCKING && m_operationConfigList.size() == 1)
			{
				// Compare max number of entries to process with the batch size
				try
				{
					l_ensureOneBatchProcessing = BatchedOperatorInner.canDirectoryBeProcessedInOneBatch((Directory)l_rootEntry, m_operationConfigList.get(0).getBatchSize(),
							m_operationConfigList.get(0).getCommitPolicy(), l_numberOfEntriesToProcess, l_context);
				}
				catch(BridelinException l_ex)
				{
					l_return = returnOtherFailureAndLog(l_ex);
					return l_return;
				}
			}
			else
			{
				l_ensureOneBatchProcessing =  false;
			}

			// get inner entry config that holds all objects used during processing
			m_entryConfigInner =
				new BatchedOperatorInner.EntryConfigInner(
					m_entryConfig.getRootEntryName(),
					m_entryConfig.getVirtualServer(),
					m_entryConfig.getUser(),
					m_entryConfig.getUserProperty(),
					m_entryConfig.getContextConfigData(),
					l_rootEntry.getDocstoreName(),
					l_ensureOneBatchProcessing );

			// to prevent hanging Context
			try
			{
				l_context.rollbackContext();
			}
			catch(BridelinException l_ex)
			{
				l_return = returnOtherFailureAndLog(l_ex);
				return l_return;
			}

			// Nulling the context here keeps the finally block from rolling it back a second time.
			l_context = null;
			l_rootEntry = null;

			if(m_lockingPolicy == LockingPolicy.NO_LOCKING)
			{
				l_return = doAllUnlockedOperations(LOCK_ID_NONE);
			}
			else if(m_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_LOCKS_FOUND
					|| m_lockingPolicy == LockingPolicy.LOCK_WITHOUT_FAIL
					|| m_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND)
			{
				// A tree that fits in one batch is first tried without a safety lock. If the inner
				// operator reports CHANGED_TREE_ONE_BATCH, the whole tree is locked and processed
				// again with multiple batches allowed.
				if(l_ensureOneBatchProcessing)
				{
					l_return = doAllUnlockedOperations(LOCK_ID_NONE);
					if(l_return.getResultType() == OperationResultType.CHANGED_TREE_ONE_BATCH)
					{
						// The tree changed, so it is processed locked with multiple batches allowed
						m_entryConfigInner.allowMultipleBatches();
						l_return = doLockedOperation();
					}
				}
				else
				{
					l_return = doLockedOperation();
				}
			}
			else
			{
				l_return = returnOtherFailureAndLog(null);
				return l_return;
			}

			if(!l_return.isSuccess())
			{
				logResult(l_return);
			}

			return l_return;
		}
		finally
		{
			try
			{
				// The agent is finished before the context is rolled back. The nested finally
				// still runs that rollback even if finishing the agent throws.
				if(m_thisIsStandaloneOperation && m_taskAgent != null)
				{
					m_taskAgent.finish();
				}
			}
			finally
			{
				// If context was successfully created but failed afterwards, make sure it is disconnected
				try
				{
					if(l_context != null)
					{
						l_context.rollbackContext();
						l_context = null;
					}
				}
				catch(BridelinException l_ex)
				{
					logOperationException("BatchedFileSystemOperator:423", "Rollback failed", l_ex);
				}
			}
		}

	}


	/**
	 * Totals the batches run by every inner operator across all operations of this call.
	 */
	int getNumberOfProcessedBatches()
	{
		return m_batchesProcessed;
	}


	/**
	 * A value of -1 leaves the inner operator's own up-traversal batch size unchanged, because
	 * only values above -1 are passed on.
	 */
	void setUpOperationMaxBatchSize(int p_upOperationMaxBatchSize)
	{
		m_upOperationMaxBatchSize = p_upOperationMaxBatchSize;
	}


	/**
	 * EntryConfig class sets and holds general data that are needed to ensure processing.
	 * It creates a separate context each time one is needed.
	 */
	static class EntryConfig
	{
		public EntryConfig(String p_rootEntryName,
					VirtualServer p_virtualServer,
					UserBase p_user,
					Properties p_prop, ContextConfigData p_contextConfigData)
		{
			m_rootEntryName = p_rootEntryName;
			m_virtualServer = p_virtualServer;
			m_user = p_user;
			m_prop = p_prop;
			m_contextConfigData = p_contextConfigData;
		}

		public Context createNewContext(ServerTaskAgent p_taskAgent)
		throws BridelinException
		{
			return createNewContext(p_taskAgent, false);
		}

		/**
		 * The superuser context is used when it is forced or when the property
		 * Bridelin.IsCreateForAdmin matches. Every context is bound to the task agent as its
		 * multitransaction agent.
		 */
		public Context createNewContext(ServerTaskAgent p_taskAgent, boolean p_forceSuperuserContext)
		throws BridelinException
		{
			Context l_context = null;
			// The property value is compared by content with "true".
			if(!"true".equals(m_prop.getProperty("Bridelin.IsCreateForAdmin")) && !p_forceSuperuserContext)
				l_context = ContextFactory.create(m_user, m_prop);
			else
				l_context = AdminUtil.getContextForAdmin("BatchedFileSystemOperator:512");
			if(l_context != null)
			{
				((ContextImpl)l_context).useMultitransactionAgent(p_taskAgent);

				if(m_contextConfigData != null)
				{
					l_context.setContextConfigData(m_contextConfigData);
				}

				return l_context;
			}
			else
			{
				throw new StorageServerContextFreeException("Context could not be created");
			}
		}

		public String getRootEntryName()
		{
			return m_rootEntryName;
		}

		public VirtualServer getVirtualServer()
		{
			return m_virtualServer;
		}

		public UserBase getUser()
		{
			return m_user;
		}

		public Properties getUserProperty()
		{
			return m_prop;
		}

		public ContextConfigData getContextConfigData()
		{
			return m_contextConfigData;
		}

		public boolean isUserAdminOrSuperuser()
		throws BridelinException
		{
			// This is the same comparison as in createNewContext. When it does not
			// match, superuser group membership decides.
			if("true".equals(m_prop.getProperty("Bridelin.IsCreateForAdmin")))
			{
				return true;
			}

			return GlobalUserCacheManager.isInSuperUserGroup(m_user.getPrincipalID(), null);
		}

		private String m_rootEntryName = null;
		private VirtualServer m_virtualServer = null;
		private UserBase m_user = null;
		private Properties m_prop = null;
		private ContextConfigData m_contextConfigData = null;
	}



	/*
	 * -----------------------------------------------------
	 * --- LOCKING OPERATIONS
	 * -----------------------------------------------------
	 */

	static final public String LOCK_OWNER_PREFIX = "bigoper::";

	// configuration values
	// Default lock timeout is 6 hours.
	static final int LOCK_TIMEOUT_SEC = RuntimeProperties.getInstance().getIntegerValue(
			"BatchedFileSystemOperator.lockTimeout",
			6*60*60);
	/**
	 * Lock ID 0 means no safety lock. It is passed to inner operators when locking is off or when
	 * locking failed but the policy allowed continuing.
	 */
	static final int LOCK_ID_NONE = 0;

	private enum OnLockFail
	{
		CONTINUE,
		STOP_PROCESSING,
		STOP_OTHER_BIG_OP_LOCK_FOUND
	}

	/*
	 * Runs all configured operations in sequence and stops at the first failed one.
	 */
	private OperationResult doAllUnlockedOperations(int p_safetyLockID)
	{
		OperationResult l_result = null;

		for(int l_operationIndex = 0; l_operationIndex < m_operationConfigList.size(); l_operationIndex++)
		{
			BatchedOperatorInner l_operator = null; 
			try
			{
				l_operator = new BatchedOperatorInner(
					m_operationConfigList.get(l_operationIndex), m_entryConfigInner, p_safetyLockID, m_taskAgent);
			}
			catch(BridelinException l_ex)
			{
				return new OperationResult(
					m_entryConfig.getRootEntryName(), "", 
						OperationResultType.OTHER_FAILURE, m_arrayOfCommitedObjectNumbers, "", l_ex);
			}

			// The batch-size override is forwarded only when it was set to a value of 0 or more.
			if(m_upOperationMaxBatchSize > -1)
			{
				l_operator.setUpOperationMaxBatchSize(m_upOperationMaxBatchSize);
			}

			l_result = l_operator.doOperation();
			m_batchesProcessed += l_operator.getNumberOfProcessedBatches();
			// Each inner operator runs exactly one operation, so it must report exactly one
			// committed count. Any other length is treated as OTHER_FAILURE.
			if(l_result.getArrayOfCommittedObjectsDuringOperations().length != 1)
			{
				return returnOtherFailureAndLog(null);
			}
			else
			{
				// The count is recorded before the success check, so the result array also
				// includes commits made by a failed operation.
				m_arrayOfCommitedObjectNumbers[l_operationIndex] = l_result.getArrayOfCommittedObjectsDuringOperations()[0];
			}

			if(!l_result.isSuccess())
			{
				// Processing of the operation is aborted, update failed batched operation in the result Object
				l_result = new OperationResult(
					m_entryConfig.getRootEntryName(),
					m_operationConfigList.get(l_operationIndex).getOperation().getOperationNameForLogging(),
					l_result.getResultType(), m_arrayOfCommitedObjectNumbers,
					l_result.getPathOfFailedEntry(), l_result.getExceptionThrown());
				break;
			}
			else
			{
				l_result = new OperationResult(
					m_entryConfig.getRootEntryName(), "",
					OperationResultType.SUCCESS,
					m_arrayOfCommitedObjectNumbers, null, null);
			}
		}

		return l_result;
	}


	private OperationResult doLockedOperation()
	{
		Date l_wholeOperationStartTime = new Date();

		// Operation-level lock locks all objects
		int l_operationLockID = 0;
		try
		{
			// The operation lock ID is drawn from the lock sequence. This ID is later used to
			// recognize our own lock on the root when it is removed.
			l_operationLockID = SequenceGenerator.getNextval("xyf_locks");
		}
		catch(InternalException l_ex)
		{
			return new OperationResult(
				m_entryConfig.getRootEntryName(), "", OperationResultType.LOCKING_FAILURE, null, null, l_ex);
		}

		// limit seconds in Parameters class
		int l_lockTimeoutSeconds = LOCK_TIMEOUT_SEC < Parameters.getMaxLockSeconds() ? LOCK_TIMEOUT_SEC : Parameters.getMaxLockSeconds();

		boolean l_lockingFailed = false;
		boolean l_safetyLockRemovalFailed = false;

		try
		{
			// The lock owner is LOCK_OWNER_PREFIX followed by the principal ID. removeSafetyLock
			// depends on this prefix to recognize the safety lock.
			DirectoryEntryBigOperations.bigInfinityLock(m_entryConfig.getRootEntryName(), m_entryConfig.getVirtualServer(),
				l_operationLockID, LOCK_OWNER_PREFIX + m_entryConfig.getUser().getPrincipalID(), l_lockTimeoutSeconds, m_entryConfig.getUser(),
				m_entryConfig.getUserProperty(), m_entryConfig.getContextConfigData(), m_taskAgent);
		}

		/*
		 *  If locking failed the exception says why.
		 */
		catch (BridelinException l_ex)
		{
			l_lockingFailed = true;

			// The root entry may have been locked before the failure, so its lock has to be removed.
			try
			{
				// Removal runs before the exception type is examined, so a partly applied root
				// lock is cleared on every failure path, including kill and tree change.
				removeSafetyLock(l_operationLockID);
			}
			catch(BridelinException l_exUnlock)
			{
				logOperationException("BatchedFileSystemOperator:316",
					"Unlocking of root entry " + m_entryConfig.getRootEntryName() + " partial lock failed", l_exUnlock);
				l_safetyLockRemovalFailed = true;
			}

			// Operation was terminated on request
			if(l_ex instanceof OperationTerminatedOnRequestException)
			{
				// Kill and tree-change results report a single zero commit count instead of the
				// per-operation array, because no operation ran yet.
				return new OperationResult(m_entryConfig.getRootEntryName(), "", OperationResultType.KILLED_BY_ADMINISTRATOR,
					new long[] {0}, null, null, l_safetyLockRemovalFailed);
			}

			// The tree changed while it was being locked
			if(l_ex instanceof TreeChangedDuringOperationException)
			{
				return new OperationResult(m_entryConfig.getRootEntryName(), "",
					OperationResultType.CHANGED_TREE_WHILE_LOCKING, new long[] {0}, null, null, l_safetyLockRemovalFailed);
			}

			// If the locking part failed we need to return soon if locking policy says we can't continue.
			OnLockFail l_onLockFail = OnLockFail.STOP_PROCESSING;

			try
			{
				// If deciding the outcome throws, processing stops as a plain LOCKING_FAILURE.
				l_onLockFail = canContinueOnLockFail(l_operationLockID, l_ex);
			}
			catch(StorageServerContextFreeException l_exContinueOnLockFail)
			{
				l_onLockFail = OnLockFail.STOP_PROCESSING;
				logOperationException("BatchedFileSystemOperator:316",
					"Check for failure type failed while on " + m_entryConfig.getRootEntryName(), l_exContinueOnLockFail);
			}

			if(l_onLockFail != OnLockFail.CONTINUE)
			{
				// Result type depends on the kind of lock failure
				OperationResultType l_resultType = (l_onLockFail == OnLockFail.STOP_OTHER_BIG_OP_LOCK_FOUND) ?
					OperationResultType.OTHER_BIG_OP_LOCK_FOUND : OperationResultType.LOCKING_FAILURE;

				if(l_ex instanceof BatchedOperationException)
				{
					return new OperationResult(m_entryConfig.getRootEntryName(), "",
						l_resultType, ((BatchedOperationException)l_ex).getArrayOfCommitedObjects(),
						((BatchedOperationException)l_ex).getPathOfFailedEntry(),
							((BatchedOperationException)l_ex).getExceptionThrown(), l_safetyLockRemovalFailed);
				}
				else
				{
					return new OperationResult(
						m_entryConfig.getRootEntryName(), "", l_resultType, null, null, l_ex, l_safetyLockRemovalFailed);
				}
			}
		}

		if(l_lockingFailed)
		{
			logTrace("BatchedFileSystemOperator:729",
			    "Creating safety lock on root entry failed but locking policy allows to continue");
			// When locking failed but the policy allows continuing, inner operators run without
			// any lock ID, and safety lock removal is skipped afterwards.
			l_operationLockID = LOCK_ID_NONE;
		}
		else
		{
			// The whole operation is done for tree locked by the safety lock
			logTrace("BatchedFileSystemOperator:792",
			    "Created safety lock on entry " + m_entryConfig.getRootEntryName());
		}

		OperationResult l_result = doAllUnlockedOperations(l_operationLockID);

		try
		{
			if(!l_lockingFailed)
			{
				// Skipped when locking failed, because removeSafetyLock already ran in the catch
				// block.
				removeSafetyLock(l_operationLockID);
			}
		}
		catch(BridelinException l_exUnlock)
		{
			logOperationException("BatchedFileSystemOperator:346",
			   "Unlocking of root entry " + m_entryConfig.getRootEntryName() + " failed ", l_exUnlock);
			l_safetyLockRemovalFailed = true;
		}

		// write to log also the total time of the operation
		Date l_timeNow = new Date();
		long l_diff = l_timeNow.getTime() - l_wholeOperationStartTime.getTime();

		logTrace("BatchedFileSystemOperator:778"
				, "Finished locked batched operation on entry " + m_entryConfig.getRootEntryName()
				   + " Time: " + l_timeNow + ". Total time in ms: " + l_diff);

		// An unlock failure turns an otherwise successful result into UNLOCKING_FAILURE. A failed
		// result keeps its own type and is only flagged.
		if(l_result.isSuccess() && l_safetyLockRemovalFailed)
		{
			return new OperationResult(
				m_entryConfig.getRootEntryName(), "",
				OperationResultType.UNLOCKING_FAILURE,
				l_result.getArrayOfCommittedObjectsDuringOperations(), null, null, l_safetyLockRemovalFailed);
		}
		else if(l_safetyLockRemovalFailed)
		{
			l_result.setSafetyLockRemovalFailed();
		}

		return l_result;
	}


	/**
	 * Removes the root lock only when it is the single lock on the root, carries the bigoper::
	 * owner prefix, and has this operation's ID. Every other case is logged and left in place. A
	 * missing or non-directory root counts as already done.
	 */
	private void removeSafetyLock(int p_operationLockID) 
	throws BridelinException
	{
		Context l_context=null;
		try
		{
			// A superuser context is forced so the lock can be found and deleted no matter what
			// rights the user has.
			l_context = m_entryConfig.createNewContext(m_taskAgent, true);
			FileSystemEntry l_entry = FileSystem.findEntry(m_entryConfig.getVirtualServer(), m_entryConfig.getRootEntryName(), true, l_context);
			if(l_entry == null || !(l_entry instanceof Directory))
			{
				logTrace("BatchedFileSystemOperator:674",
					"Root directory " + m_entryConfig.getRootEntryName() + " was deleted before the safety lock could have been removed.");
				return;
			}

			LockEntry[] l_lockArray = l_entry.getLocks();
			int l_lockID = -1;
			if(l_lockArray.length < 1)
			{	
				logTrace("BatchedFileSystemOperator:322",
					"No lock found on the root entry " + m_entryConfig.getRootEntryName());
			}
			else if(l_lockArray.length > 1)
			{
				logTrace("BatchedFileSystemOperator:326",
					"Found too many (" + l_lockArray.length + ") locks on the root entry " + m_entryConfig.getRootEntryName());
			}
			else if(! l_lockArray[0].getWebdavLockOwner().startsWith(LOCK_OWNER_PREFIX))
			{
				logTrace("BatchedFileSystemOperator:326",
					"Lock on root entry has not expected prefix: " + "bigoper::" + ", but prefix: " + l_lockArray[0].getWebdavLockOwner());
			}
			else
			{
				l_lockID = ((Lock)l_lockArray[0]).getLockID();
				if(l_lockID != p_operationLockID)
				{
					logTrace("BatchedFileSystemOperator:677",
						"Other big operation lock found on the root. Found lock id: " + l_lockID + " current operation lock ID: " + p_operationLockID);
				}
				else
				{
					// Releases lock object
					l_context.rollbackContext();
					l_entry = null;
					l_lockArray = null;
					// This uses the docstore name from m_entryConfigInner, so it needs doOperation
					// to have already built that inner config.
					Lock.deleteLockWithoutDbLocking(l_lockID, m_entryConfigInner.getDocStoreName(), l_context);

					l_context.commitContext();
					logTrace("BatchedFileSystemOperator:502",
						"Unlocked safety lock on " + m_entryConfig.getRootEntryName());
				}
			}
		}
		finally
		{
			// The rollback always runs, so an early return or an exception never leaves the
			// context open. After the commit above, it has nothing left to undo.
			if(l_context != null)
			{
				l_context.rollbackContext();
			}
		}
	}


	/**
	 * Decides whether the operation can continue after locking failed.
	 * Locking with policy LOCK_WITHOUT_FAIL can continue on any type of exception.
	 * Locking with policy LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND can continue only if tree is locked by the same user.
	 * Any policy stops if another big operation lock was found.
	 *
	 * @param p_operationLockID
	 */
	private OnLockFail canContinueOnLockFail(int p_operationLockID, BridelinException p_exception)
	throws StorageServerContextFreeException
	{
		boolean l_otherBigOperationLockFound = false;
		boolean l_entryLockedByOwnLock = false;


		// Only a ContextFreeLockFailedException is inspected. Any other exception counts as a
		// generic failure, and only LOCK_WITHOUT_FAIL continues after it.
		if(p_exception instanceof ContextFreeLockFailedException)
		{
			// unwrap inner exception

			ContextFreeLockFailedException l_lockException = (ContextFreeLockFailedException)p_exception;
			BridelinException l_innerException = l_lockException.getExceptionThrown();

			// check if entry is locked by other large operation lock
			if(l_innerException instanceof EntryLockedException)
			{
				/*
				 *   EntryLockedByLargeOperationException - any policy stops
				 *   EntryLockedByCurrentUserException - policy LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND can continue
				 */

				// check for other big operation lock
				if(l_innerException instanceof EntryLockedByLargeOperationException)
				{
					logTrace("BatchedFileSystemOperator:758", "Other big operation lock owned by current user found.");
					l_otherBigOperationLockFound = true;
				}
				else if (l_innerException instanceof EntryLockedByCurrentUserException)
				{
					logTrace("BatchedFileSystemOperator:758", "Other lock owned by current user found.");
					l_entryLockedByOwnLock = true;
				}
				else
				{
					logTrace("BatchedFileSystemOperator:726", "Entry is locked by other user");
				}
			}
			else
			{	
				logTrace("BatchedFileSystemOperator:701", "Locking failed with exception " + p_exception.toString());
			}
		}
		else
		{
			logTrace("BatchedFileSystemOperator:693", "Locking failed with exception " + p_exception.toString());
		}

		// All failed if another big operation was found
		if(l_otherBigOperationLockFound)
		{
			return OnLockFail.STOP_OTHER_BIG_OP_LOCK_FOUND;
		}

		// any locking failure stops processing with this policy
		if(m_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_LOCKS_FOUND)
		{
			return OnLockFail.STOP_PROCESSING;
		}
		// any failure is ignored with this policy
		else if(m_lockingPolicy == LockingPolicy.LOCK_WITHOUT_FAIL)
		{
			return OnLockFail.CONTINUE;
		}
		else if(m_lockingPolicy == LockingPolicy.LOCK_WITH_FAIL_ON_ALL_BUT_OWN_LOCK_FOUND)
		{
			// If the entry is locked by other lock of this user operation can continue
			if(l_entryLockedByOwnLock)
			{
				return OnLockFail.CONTINUE;
			}
			else
			{
				return OnLockFail.STOP_PROCESSING;
			}
		}
		else
		{
			throw new StorageServerContextFreeException("Invalid locking policy " + m_lockingPolicy);
		}
	}

	/*
	 * -----------------------------------------------------
	 * --- LOGGING
	 * -----------------------------------------------------
	 */

	private OperationResult returnOtherFailureAndLog(BridelinException p_ex)
	{
		// The result uses the current commit counts array, which may be partly filled, and it is
		// always logged.
		OperationResult l_failureResult = new OperationResult(
			m_entryConfig.getRootEntryName(), "",
			OperationResultType.OTHER_FAILURE, m_arrayOfCommitedObjectNumbers, "", p_ex, false);
		logResult(l_failureResult);
		return l_failureResult;
	}


	/**
	 * Logs through logTrace, so nothing is written unless large-operation tracing is on. The
	 * counts are joined with commas, for example "12,0,5".
	 */
	private void logResult(OperationResult p_operationResult)
	{
		// Array of commited objects is not large so it is no problem to copy its values
		String l_commitedObjectNumbers = "";
		for(long l_oneOperationCommitedObjects: p_operationResult.getArrayOfCommittedObjectsDuringOperations())
		{
			if(l_commitedObjectNumbers.length() != 0)
			{
				l_commitedObjectNumbers += ",";
			}

			l_commitedObjectNumbers += l_oneOperationCommitedObjects;
		}

		logTrace("BatchedFileSystemOperator:738"
				, "Operation result: " + p_operationResult.getResultType().toString()
				    + ", rootEntryName: " + p_operationResult.getRootEntry()
				    + ", failedOperationClassName: " + p_operationResult.getOperationClassName()
				    + ", pathOfFailedEntry: " + p_operationResult.getPathOfFailedEntry()
				    + ", exceptionThrown: " + p_operationResult.getExceptionThrown()
				    + ", commitedObjectsNumbers: " + l_commitedObjectNumbers
				    + "\nException trace: " + (p_operationResult.getExceptionThrown() != null
				        ? p_operationResult.getExceptionThrown().getStackTraceAsString() : ""));
	}

	/*
	 * -----------------------------------------------------
	 * --- VARIOUS UTILS
	 * -----------------------------------------------------
	 */

	private static List<BatchedOperationConfig> makeOneMemberList(
		BatchedOperationConfig p_operationConfig)
	{
		List<BatchedOperationConfig> l_singleOperationList = new ArrayList<BatchedOperationConfig>();
		l_singleOperationList.add(p_operationConfig);
		return l_singleOperationList;
	}

	/*
	 * -----------------------------------------------------
	 * --- FIELDS
	 * -----------------------------------------------------
	 */

	private List<BatchedOperationConfig> m_operationConfigList = null;
	private long[] m_arrayOfCommitedObjectNumbers=null;
	private Boolean m_operatorNotUsed = true;
	private LockingPolicy m_lockingPolicy = null;
	EntryConfig m_entryConfig = null;
	BatchedOperatorInner.EntryConfigInner m_entryConfigInner = null;
	ServerTaskAgent m_taskAgent = null;
	// true if no external task agent was given
	boolean m_thisIsStandaloneOperation = true;
	int m_operationType = 0;

    private int m_upOperationMaxBatchSize = -1;
    private int m_batchesProcessed = 0;


	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedFileSystemOperator.java#24 $");
	}

}
