package com.bridelin.workflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.graph.exe.ComplexProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ContextHolderManager;
import com.bridelin.workflow.util.WorkflowUtils;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodic daemon that, once per day in the midnight hour, repairs workflow file IDs that point at
 * a missing docstore entry, deletes ended workflows past their file retention, and ends or deletes
 * DropBox workflows marked for deletion. Orphaned multirow variable values are purged on their own
 * longer interval.
 */
public class WorkflowDeleteThread extends PeriodicDaemonThread
{

	/**
	 * Marker stored in the "entryID" variable of a workflow. checkDropBoxWorkflowsForDelete ends
	 * or deletes any workflow that holds this exact string.
	 */
	public static final String WORKFLOW_TO_BE_DELETED = "__XY_WF_TO_DEL55463";

	/**
	 * Scheduling slack passed to ThreadManager, 5 * 60 * 1000 = 300000 ms.
	 */
	private static final long TOLERANCE = 5 * 60 * 1000; // 5 min

	/**
	 * Lower bound for start-date and retention-time queries; no workflow is searched before this
	 * instant.
	 */
	private static final long WORKFLOW_EPOCH = 788918401000l; // 01.01.1995 00:00:01

	/**
	 * Width of each start-date window. 50 * 86400000 = 4320000000 ms, which is why the factors are
	 * long literals; int arithmetic would overflow.
	 */
	private static final long DAYS_50 = 50l * 24l * 60l * 60l * 1000l; // 50 days

	private static final int DELETED_MULT_VALUES_LIMIT = 1000;

	private static final String ENTRY_ID_VARIABLE_NAME = "entryID";

	/**
	 * Lazy singleton without synchronization; two threads calling this at once could each create
	 * an instance.
	 */
	public static WorkflowDeleteThread getInstance()
	{
		if (m_thread == null)
			m_thread = new WorkflowDeleteThread("WorkflowDeleteThread");

		return m_thread;
	}

	/**
	 * Prints warning if there is more than 5 transactions stored
	 * for more than an hour
	 */
	public void checkContextHolderManager()
	{
		// Threshold of one hour in milliseconds, 3600000.
		Context[] l_ctx = ContextHolderManager.getInstance().getRegisteredTransactionsBefore(60 * 60 * 1000);
		if (l_ctx.length > 5)
		{
			XSSLog.log(52, "WorkflowDeleteThread", "There are " + l_ctx.length + " transactions stored " +
				"more than 1 hour old. This may be an error " +
				"storing the transactions. If this warning " +
				"repeats and the number of stored transactions " +
				"increases you should consider contacting " +
				"customer support.");
		}
	}

	/**
	 * 'Corrects' a single workflow so that it uses entry ID
	 * from the current docstore
	 * @param p_context with sufficient rights that is able to read workflow data - admin
	 * @param p_entryId to be corrected
	 * @return true if context matching entryId has been found
	 * @throws WorkflowException if there is any exception
	 */
	public static boolean workflowCorrectedAllDocstores(String p_entryId, Context p_context) throws WorkflowException
	{
		// The workflow ID is passed as "none" because it only appears in the parse error message.
		return crossDocstoreMoveCorrected(
			p_entryId, getListOfDocstores(p_context), "none",
			RuntimeFactory.createNewRuntimeSession(p_context), p_context);
	}

	@Override
	protected void performAction()
	{
		// register this thread in the XSSLog object
		XSSLog.registerThreadForLogging("xyWFDel");
		try
		{
			long l_now = System.currentTimeMillis();
			int l_deleted = 0;
			long l_timeSpent = 0;

			// The orphan check runs when enabled (default true) and at least
			// ORPHANED_VAR_CHECK_INTERVAL has passed since the last run. Since
			// m_lastOrphanedVarCheck starts at construction time, the first check waits a full
			// interval.
			if (RuntimeProperties.getInstance().getBooleanValue("WorkflowDeleteThread.doOrphanedVarCheck", true) && (l_now - m_lastOrphanedVarCheck) > ORPHANED_VAR_CHECK_INTERVAL)
			{
				// Stamped before the purge so that a failing purge is not retried on every
				// wake-up.
				m_lastOrphanedVarCheck = l_now;

				logTrace("WorkflowDeleteThread:104", "Workflow delete thread waking up searching for unused multirow values to delete");
				l_deleted = VariableStorage.removeUnusedMultValues(DELETED_MULT_VALUES_LIMIT, this);
				l_timeSpent = (System.currentTimeMillis() - l_now) / 1000L;
				logTrace("WorkflowDeleteThread:104", "Workflow delete thread finished searching for unused multirow values to delete." +
					"Deleted " + l_deleted + " multirow values. Time spent - " + l_timeSpent + " seconds.");
			}

			java.util.Calendar l_cal = java.util.Calendar.getInstance();
			// The period is one hour, so only the wake-up falling in the midnight hour does the
			// daily work; TOLERANCE and the ThreadManager schedule decide whether it actually
			// runs.
			if (l_cal.get(java.util.Calendar.HOUR_OF_DAY) == 0)
			{
				// by contract, only create context after verifying that the
				// schedule can run now
				Context l_context = null;
				try
				{
					l_context = ThreadManager.getInstance().noteThreadRunIfSchedulableForNow("T_WORKFLOW_DELETER", null, TOLERANCE, false, this);

					// noteThreadRunIfSchedulableForNow can return null if the thread is
					// running, but not schedulable at the given time
					if (l_context != null)
					{
						l_now = System.currentTimeMillis();

						if (Parameters.isWorkflowEnabled())
						{
							// if the thread is running (ie not asked to stop) then we can
							// check all the workflows
							logTrace("WorkflowDeleteThread:138", "Workflow delete thread searching for workflows to delete");
							long l_allCounter = 0l;

							checkContextHolderManager();

							String[] l_docstores = getListOfDocstores(l_context);
							// The admin context is committed and dropped before the long scan, so
							// no transaction stays open across it. Setting it to null keeps the
							// finally block from rolling back a finished context.
							l_context.commitContext();
							l_context = null;

							long l_timeNow = System.currentTimeMillis();
							// Walks start dates in 50-day windows from WORKFLOW_EPOCH up to now,
							// keeping each query small. It stops early when the thread is asked to
							// stop, and sleeps 300 ms between windows to spread the load.
							for (long l_startInt = WORKFLOW_EPOCH; l_startInt < l_timeNow && isRunning(); l_startInt += DAYS_50)
							{
								// Adjacent windows share their boundary instant, so an instance
								// can appear in two windows and be checked twice; the per-window
								// set only removes duplicates within one window.
								checkWorkflowsWithStartInInterval(l_startInt, l_startInt + DAYS_50, l_docstores);
								sleep(300l);
							}

							// On a stop request the retention deletion is skipped, but the DropBox
							// cleanup is skipped too, because of the early return.
							if (!isRunning())
								return;

							l_allCounter += deleteRetentedWorkflows();
							logTrace("WorkflowDeleteThread:158", "Deleted " + l_allCounter + " workflows.");
						}
						else
						{
							l_context.commitContext();
							l_context = null;
						}

						logTrace("WorkflowDeleteThread:162", "Workflow delete thread deleting DropBox workflows");
						checkDropBoxWorkflowsForDelete();

						// measure how long we've spent
						l_timeSpent = (System.currentTimeMillis() - l_now) / 1000L;
						logTrace("WorkflowDeleteThread:170", "Workflow delete thread finished its periodic check. Overall run time - " + l_timeSpent + " seconds.");
					}
				}
				finally
				{
					// Runs whenever a context obtained from ThreadManager was not committed,
					// including on exceptions.
					if (l_context != null)
						l_context.rollbackContext();

				}
			}
		}
		catch (Exception l_e)
		{
			XSSLog.logException(53, "WorkflowDeleteThread:56", l_e);
		}
	}

	@Override
	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(53, p_strLoc, p_strMsg);
	}

	@Override
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(53, p_strLoc, p_strMsg, p_e);
	}

	@Override
	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bInfo)
			XSSLog.log(52, p_strLoc, p_strMsg);
	}

	@Override
	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.m_bWorkflowTrace)
			XSSLog.log(51, p_strLoc, p_strMsg);
	}

	@Override
	protected long getInitialPeriodicRunIntervalMillis()
	{
		// 1h
		return 60 * 60 * 1000;
	}

	/**
	 * Finds instances started in [p_start, p_end] whose "document" variable names a missing entry,
	 * then tries to re-point them to the same simple ID in another docstore. If none is found and
	 * the workflow has ended, it starts the file retention clock.
	 */
	protected void checkWorkflowsWithStartInInterval(long p_start, long p_end, String[] p_docstores) throws WorkflowException
	{
		Context l_adminContext = null;

		try
		{
			l_adminContext = AdminUtil.getContextForAdmin("checkWorkflowsWithStartInInterval");
			RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);

			ComplexProcessQuery l_query = l_session.createProcessQuery();
			ProcessQuery l_subq = l_query.addSubquery();
			l_subq.addCriterion().startDateBetween(new Timestamp(p_start), new Timestamp(p_end));

			Set<String> l_toCheck = new HashSet<String>();
			String[] l_insts = l_session.findProcessInstances(l_query);
			l_toCheck.addAll(Arrays.asList(l_insts));
			// Ids are collected first and the read transaction is released; each instance is then
			// handled in its own short transaction.
			l_adminContext.rollbackContext();

			for (String l_instId : l_toCheck)
			{
				try
				{
					l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);
					ProcessInstance l_inst = l_session.loadProcessInstance(l_instId);
					VariableContextInstance l_vars = l_inst.getVariableContext();

					if (l_vars.hasVariable("document"))
					{
						String l_fileId = ((StringValue) l_vars.getVariable("document")).getStringVal();
						// here we have the file. We however need to check if the file fileID
						// is valid. If it is not, we want to find the file with the same file
						// id in the new docstore
						if (FileSystem.findEntryFromEntryID(l_fileId, false, l_adminContext) == null)
						{
							l_adminContext.rollbackContext();
							// now reload the persistent instance of the workflow
							l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);
							// Reloads with the persistent flag so that the changes made below can
							// be committed.
							l_inst = l_session.loadProcessInstance(l_instId, true);
							if (l_inst == null)
							{
								// such an instance doesn't exist anymore
								l_adminContext.rollbackContext();
								continue;
							}

							// Only the first docstore holding a matching entry is used.
							if (!crossDocstoreMoveCorrected(l_fileId, p_docstores, l_inst.getId(), l_session, l_adminContext))
							{
								// we haven't found the file anywhere
								// here we initialise the file retention time of an ended workflow,
								// if it hasn't already been done
								if (l_inst.hasEnded() && l_inst.getFileRetentionTime() == null)
								{

									l_inst.setFileRetentionTime(new java.sql.Timestamp(new java.util.Date().getTime()));
									l_adminContext.commitContext();
								}
							}
							else
							{
								// we've corrected it, good
								l_adminContext.commitContext();
							}
							// Harmless after a commit; ensures no transaction remains open before
							// the next instance.
							l_adminContext.rollbackContext();
						}
						l_adminContext.rollbackContext();
					}
				}
				catch (InstanceOutOfSyncException l_ice)
				{
					// An instance changed concurrently is skipped and picked up on a later run.
					l_adminContext.rollbackContext();
					continue;
				}
			}
		}
		catch (WorkflowException l_wfe)
		{
			throw l_wfe;
		}
		catch (BridelinException l_xe)
		{
			throw new WorkflowException(l_xe);
		}
		finally
		{
			try {
				if (l_adminContext != null)
					l_adminContext.rollbackContext();
			} catch (BridelinException l_xe1) {
				throw new WorkflowException(l_xe1);
			}
		}
	}

	/**
	 * Handles workflows whose entryID equals WORKFLOW_TO_BE_DELETED. Ended ones are deleted;
	 * running ones are made persistent and ended, so they are deleted on a later run. Returns how
	 * many were handled.
	 */
	protected long checkDropBoxWorkflowsForDelete() throws WorkflowException
	{
		long l_deleted = 0;

		Context l_adminContext = null;

		try
		{
			l_adminContext = AdminUtil.getContextForAdmin("checkDropBoxWorkflowsForAbort");
			RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);

			ComplexProcessQuery l_query = l_session.createProcessQuery();
			ProcessQuery l_subq = l_query.addSubquery();

			VariableValue l_toBeDeletedVariableValue = ValueFactory.createStringValue(WORKFLOW_TO_BE_DELETED);
			VariableValue[] l_toBeDeletedArray = new VariableValue[]
			{l_toBeDeletedVariableValue};
			l_subq.addCriterion().varValueEquals(ENTRY_ID_VARIABLE_NAME, l_toBeDeletedArray, false);
			Set<String> l_toCheck = new HashSet<String>();
			String[] l_insts = l_session.findProcessInstances(l_query);
			l_toCheck.addAll(Arrays.asList(l_insts));
			l_adminContext.rollbackContext();

			for (String l_instId : l_toCheck)
			{
				// load the persistent instance
				l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);
				ProcessInstance l_inst = l_session.loadProcessInstance(l_instId, true);

				if (l_inst == null)
				{
					l_adminContext.rollbackContext();
					continue;
				}

				try
				{
					if (l_inst.hasEnded())
					{
						l_inst.delete();
					}
					else
					{
						// Persistence is set before end() so the ended state is stored by the
						// commit.
						l_inst.setPersistent(true);
						l_inst.end();
					}

					l_adminContext.commitContext();
					l_deleted++;
				}
				catch (InstanceOutOfSyncException l_ioose)
				{
					l_adminContext.rollbackContext();
					continue;
				}
			}
		}
		catch (WorkflowException l_wfe)
		{
			throw l_wfe;
		}
		catch (BridelinException l_xe)
		{
			throw new WorkflowException(l_xe);
		}
		finally
		{
			try {
				if (l_adminContext != null)
					l_adminContext.rollbackContext();
			} catch (BridelinException l_xe1) {
				throw new WorkflowException(l_xe1);
			}
		}
		return l_deleted;
	}

	/**
	 * Deletes ended workflows whose retention time lies between WORKFLOW_EPOCH and now minus the
	 * configured number of days. A retention of -1 turns this off and returns 0. Running workflows
	 * are left alone.
	 */
	protected long deleteRetentedWorkflows() throws WorkflowException
	{
		long l_deleted = 0l;

		Context l_adminContext = null;

		try
		{
			l_adminContext = AdminUtil.getContextForAdmin("checkDropBoxWorkflowsForAbort");
			RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);

			ComplexProcessQuery l_query = l_session.createProcessQuery();
			ProcessQuery l_subq = l_query.addSubquery();

			int l_retention = Parameters.getWorkflowFileRetention();
			if (-1 != l_retention)
			{
				java.sql.Timestamp l_timeFrom = new java.sql.Timestamp(WORKFLOW_EPOCH);

				java.util.Calendar l_cal = java.util.Calendar.getInstance();
				// For example, a retention of 30 selects retention times at least 30 days in the
				// past.
				l_cal.add(java.util.Calendar.DAY_OF_YEAR, -l_retention);
				java.sql.Timestamp l_timeTo = new java.sql.Timestamp(l_cal.getTimeInMillis());
				l_subq.addCriterion().retentionTimeInInterval(l_timeFrom, l_timeTo);

				Set<String> l_toCheck = new HashSet<String>();
				String[] l_insts = l_session.findProcessInstances(l_query);
				l_toCheck.addAll(Arrays.asList(l_insts));
				l_adminContext.rollbackContext();

				for (String l_instId : l_toCheck)
				{
					// load the persistent instance
					l_session = RuntimeFactory.createNewRuntimeSession(l_adminContext);
					ProcessInstance l_inst = l_session.loadProcessInstance(l_instId, true);
					if (l_inst == null)
					{
						l_adminContext.rollbackContext();
						continue;
					}

					try
					{
						if (l_inst.hasEnded())
						{
							l_inst.delete();
							l_adminContext.commitContext();
							l_deleted++;
						}
					}
					catch (InstanceOutOfSyncException l_ioose)
					{
						l_adminContext.rollbackContext();
						continue;
					}
				}
			}
		}
		catch (WorkflowException l_wfe)
		{
			throw l_wfe;
		}
		catch (BridelinException l_xe)
		{
			throw new WorkflowException(l_xe);
		}
		finally
		{
			try {
				if (l_adminContext != null)
					l_adminContext.rollbackContext();
			} catch (BridelinException l_xe1) {
				throw new WorkflowException(l_xe1);
			}
		}
		return l_deleted;
	}

	/**
	 * Method to 'correct' a file id to use the active docstore.
	 * @param p_entryId to be corrected
	 * @param p_docstores that will be searched for the file with the same simple ID
	 * @param p_workflowId of the workflow that is being corrected - only used in the error message
	 * @param p_session session in which the process instance will be loaded to be corrected
	 * @param p_readContext context used to look up the files - admin
	 * @return true iff the docstore has been corrected
	 * @throws WorkflowException if the entry ID cannot be parsed or a BridelinException occurs while getting info about the files
	 */
	private static boolean crossDocstoreMoveCorrected(String p_entryId, String[] p_docstores, String p_workflowId, RuntimeSessionJet p_session, Context p_readContext) throws WorkflowException
	{
		// The simple ID is the docstore-independent part; the same file in another docstore gets a
		// different entry ID built from it.
		Integer l_simpleId = DirectoryEntry.parseIDFromEntryID(p_entryId);

		if (l_simpleId == null)
		{
			// we cannot find the file because we cannot determine its simple id
			// (this is a serious problem because it means that the workflow or file
			// will be lost)
			throw new WorkflowException("Entry ID " + p_entryId + " used by the workflow ID " + p_workflowId + " could not be parsed.");
		}
		for (String l_docstoreName : p_docstores)
		{
			String l_possibleId = DirectoryEntry.getEntryID(l_simpleId, l_docstoreName);

			// Skips the docstore the ID already refers to, which was found missing.
			if (l_possibleId.equals(p_entryId))
			{
				// we're looking for ourselves, continue to the next docstore
				continue;
			}

			try
			{
				if (FileSystem.findEntryFromEntryID(l_possibleId, false, p_readContext) != null)
				{
					// we've found such a file, correct the entry ID stored in the WF
					correctDocstore(p_entryId, l_possibleId, p_session);
					return true;
				}
			}
			catch (BridelinException l_xe)
			{
				throw new WorkflowException(l_xe);
			}
		}
		return false;
	}

	private static String[] getListOfDocstores(Context p_context) throws WorkflowException
	{
		String[] l_docstores;
		try
		{
			l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
		}
		catch (StorageServerException l_sse)
		{
			throw new WorkflowException(l_sse);
		}
		return l_docstores;
	}

	private static void correctDocstore(String p_invalidEntryId, String p_newEntryId, RuntimeSessionJet p_session) throws WorkflowException
	{
		// The returned list contains the workflows whose data was rewritten; it is logged only
		// when info logging is enabled.
		List<String> l_corrected = WorkflowUtils.replaceEntryIdInWorkflowData(p_invalidEntryId, p_newEntryId, p_session);
		if (XSSLog.m_bInfo)
		{
			for (String l_id : l_corrected)
			{
				XSSLog.log(51, "WorkflowDeleteThread", "Found a workflow (" + l_id + ") with invalid file ID stored (" + p_invalidEntryId + "). Correcting to " + p_newEntryId + ".");
			}
		}
	}

	private WorkflowDeleteThread(String p_name)
	{
		super(p_name);
	}
	/**
	 * Interval in milliseconds, defaulting to 3 days (259200000, which still fits in an int).
	 */
	private static final long ORPHANED_VAR_CHECK_INTERVAL = RuntimeProperties.getInstance().getLongValue("WorkflowDeleteThread.orphanedVarCheckInterval", 1000 * 60 * 60 * 24 * 3);
	private static WorkflowDeleteThread m_thread;
	private long m_lastOrphanedVarCheck = System.currentTimeMillis();
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/WorkflowDeleteThread.java#46 $");
	}
}
