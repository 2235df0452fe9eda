package com.bridelin.fileSystem.trash;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.trash.sql.TrashPruningTimerTaskSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.taskmanager.ServerTaskAgent;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.ProcessDocstoreThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class TrashPruningTimerTask extends ProcessDocstoreThread
	{
	/**
	 * Method to return instance of TrashPruningTimerTask
	 * @return As per description.
	 */
	public static TrashPruningTimerTask getInstance()
		{
		if (m_task == null)
			{
			//
			// Probably a circular dependency, as this was supposed to be initialized
			// on automatic class loading.
			//
			throw new NullPointerException("probable circular dependency");
			}
		return m_task;
		}

	/**
	 * Enables the Trash pruning task.
	 */
	public static void enableTrashPrunner()
		{
		int l_purgedays = Parameters.getTrashPruningNumDays();
		// A value of -1 means unlimited lifetime, so the pruner is never started.
		if (l_purgedays == -1) return;
		if (!getInstance().isRunning())
			{
			getInstance().startRunning();
			}
		}

	/**
	 * Disables the Trash pruning task.
	 */
	public static void disableTrashPrunner()
		{
		getInstance().stopRunning();
		}

	/**
	 * Reports the task as not running once the stop time of the current run has passed.
	 */
	public boolean isRunning()
		{
		long l_now = System.currentTimeMillis();
		// Once m_stopTime has passed, the pruning loops see the thread as stopped and end early,
		// even though the thread itself keeps running.
		return super.isRunning() && (l_now  < m_stopTime);
		}

	/**
	 * This method actually prunes (deletes) the entries which are in the Trash and have been there for the number of days specified in p_trashPruningDays.
	 * @param p_entryName The entry below which pruning needs to be done.
	 * @param p_trashPruningDays No. of days after which the files should be pruned, -1 for unlimited.
	 * @param p_vserver The virtual server for the base entry
	 * @param p_stoppableThread The thread whose running state is checked to stop early
	 *
	 * @throws BridelinException
	 */
	public static void runTrashPruning(String p_entryName, int p_trashPruningDays, VirtualServer p_vserver, CleanlyStoppableThread p_stoppableThread) throws BridelinException
		{

		Context l_pruningContext = null;
		ServerTaskAgent l_taskAgent = null;
		try
			{
			if (XSSLog.m_bFileSysEntryTrace)
				XSSLog.log(17,"TrashPruningTimerTask:117","Trash pruning started for " + p_entryName );

			if (p_trashPruningDays != -1)
				{
				Calendar l_calenderDate = Calendar.getInstance();
				//Substracting the number of days from the current date to set expire date
				l_calenderDate.add(Calendar.DATE, -p_trashPruningDays);
				// Entries trashed before this time are expired. For example, with 30 days,
				// anything trashed more than 30 days before now is pruned.
				Timestamp l_expiretime = new Timestamp(l_calenderDate.getTime().getTime());
				Timestamp l_starttime = ServletUtil.getGMT();
				if (XSSLog.m_bFileSysEntryTrace)
					XSSLog.log(17,"TrashPruningTimerTask:127","Trash Pruning start time:" + l_starttime.toString());

				//Get an admin context so that the files of all users can be pruned
				l_pruningContext = AdminUtil.getContextForAdmin("TrashPruning");
				// The task agent is attached to the admin context, so pruning is accounted to this
				// task and not to a user request.
				l_taskAgent = new ServerTaskAgent((ContextImpl)l_pruningContext, null, true, "TrashPruningTimerTask");
				l_taskAgent.setOperationType(13);
				((ContextImpl)l_pruningContext).useMultitransactionAgent(l_taskAgent);

				pruneExpired(p_entryName, p_vserver, l_expiretime, l_pruningContext, p_stoppableThread);
				if (XSSLog.m_bFileSysEntryTrace)
					XSSLog.log(17,"TrashPruningTimerTask:132","Trash Pruning ended at:" + ServletUtil.getGMT().toString());
				}
			else
				{
				XSSLog.log(17,"TrashPruningTimerTask:135","Trash Pruning did not run because unlimited file lifetime has been specified.");
				}
			if (XSSLog.m_bFileSysEntryTrace)
				XSSLog.log(17,"TrashPruningTimerTask:139","Trash pruning finished for " + p_entryName );
			}
		finally
			{
			// Anything not yet committed is rolled back before the task agent is finished. Work
			// already committed during pruning stays.
			if (l_pruningContext != null)
				l_pruningContext.rollbackContext();
			if (l_taskAgent != null)
				l_taskAgent.finish();
			}

		}

	/**
	 * Used to log exceptional condition
	 */
	protected void logError(String p_strLoc, String p_strMsg)
		{
		XSSLog.log(19, p_strLoc, p_strMsg);
		}

	/**
	 * Used to log exceptional condition
	 */
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
		{
		XSSLog.logException(19, p_strLoc, p_strMsg, p_e);
		}


	/**
	 * Used to log informational messages
	 */
	protected void logInfo(String p_strLoc, String p_strMsg)
		{
		// check XSSLog.m_bInfo first so we don't bother with a method call
		// if informational messages are not enabled
		if (XSSLog.m_bInfo) XSSLog.log(18, p_strLoc, p_strMsg);
		}

	/**
	 * Used to log trace messages
	 */
	protected void logTrace(String p_strLoc, String p_strMsg)
		{
		// check XSSLog.m_bFileSysEntryTrace first so we don't bother with a method call
		// if trace messages are not enabled
		if (XSSLog.m_bFileSysEntryTrace) XSSLog.log(17, p_strLoc, p_strMsg);
		}

	protected long getInitialPeriodicRunIntervalMillis()
		{
		// how long to wait before running this thread after the first pass
		// after the server starts
		return 1000 * 60 * 5; // 5 minutes
		}

	/**
	 * Executes the action needed for deleting the entries which are in the Trash and have been there for the configured number of days
	 */
	protected void performDocstoreAction(JDBCConnection p_dbcon, JDBCConnectionPool p_pool, long p_threadStartTime)
		throws BridelinException, SQLException
		{
		// The deadline must be set before pruning starts. isRunning(), which the pruning loops
		// poll, compares against it.
		adjustStopTime(p_threadStartTime);
		try
			{
			// The configured hour is reduced to 0..23, so a value of 26 means hour 2. A negative
			// value never matches HOUR_OF_DAY.
			int l_startHourParam = Parameters.getTrashPruningStartHour() % 24;
			Calendar l_calendar = Calendar.getInstance();
			l_calendar.setTimeInMillis(p_threadStartTime);
			int l_currentHour = l_calendar.get(Calendar.HOUR_OF_DAY);

			// if the parameter is 2, for example, this will be true if it is running any time between 2:00am and some point prior to 3:00am
			Context l_lockingContext = null;
			if (l_startHourParam == l_currentHour)
				{
				// A non-null context means this thread won the lock for this docstore's run. A
				// null result means the run is not schedulable now, so nothing is done.
				l_lockingContext = ThreadManager.getInstance().noteThreadRunIfSchedulableForNow("T_TRASH_PRUNER", p_pool.getPoolID(), TOLERANCE/*2 minutes*/, true, this);
				if (l_lockingContext != null)
					{
					// now run since we acquired the lock
					try
						{
						runTrashPruningForDocstore(p_dbcon.getPoolID(), Parameters.getTrashPruningNumDays(), this);
						}
					finally
						{
						if (l_lockingContext != null)
							{
							// Committing the locking context ends the run that was noted when the
							// lock was taken.
							l_lockingContext.commitContext();
							l_lockingContext = null;
							}
						}
					}
				}
			}
		catch (BridelinException l_ex)
			{
			// Pruning failures are logged and not rethrown, so the periodic thread carries on. An
			// SQLException still propagates.
			XSSLog.logException(0, "TrashPruningTimerTask:229",  l_ex );
			}

		}

	/**
	 * Method to prune trash for entire docstore
	 * @param p_docstoreName The name of docstore for which trash pruning has to be done.
	 * @param p_trashPruningDays The maximum number of days after that the file in trash has to be deleted
	 * @throws BridelinException
	 */
	public static void runTrashPruningForDocstore(String p_docstoreName, int p_trashPruningDays, CleanlyStoppableThread p_stoppableThread) throws BridelinException
		{
		Context l_pruningContext = null;
		ServerTaskAgent l_taskAgent = null;
		try
			{
			if(XSSLog.m_bFileSysEntryTrace)
				XSSLog.log(17,"TrashPruningTimerTask:271","Trash pruning started for docstore "+p_docstoreName);

			if (p_trashPruningDays != -1)
				{
				Calendar l_calenderDate = Calendar.getInstance();
				//Substracting the number of days from the current date to set expire date
				l_calenderDate.add(Calendar.DATE, -p_trashPruningDays);
				Timestamp l_expiretime = new Timestamp(l_calenderDate.getTime().getTime());
				Timestamp l_starttime = ServletUtil.getGMT();
				if (XSSLog.m_bFileSysEntryTrace)
					XSSLog.log(17,"TrashPruningTimerTask:280","Trash Pruning start time:" + l_starttime.toString());

				//Get an admin context so that the files of all users can be pruned
				l_pruningContext = AdminUtil.getContextForAdmin("TrashPruning");
				l_taskAgent = new ServerTaskAgent((ContextImpl)l_pruningContext, null, true, "TrashPruningTimerTask");
				l_taskAgent.setOperationType(13);
				((ContextImpl)l_pruningContext).useMultitransactionAgent(l_taskAgent);

				pruneExpiredForDocstore(p_docstoreName, l_expiretime, p_stoppableThread, l_pruningContext);
				if (XSSLog.m_bFileSysEntryTrace)
					XSSLog.log(17,"TrashPruningTimerTask:296","Trash Pruning ended at:" + ServletUtil.getGMT().toString());
				}
			else
				{
				XSSLog.log(17,"TrashPruningTimerTask:299","Trash Pruning did not run because unlimited file lifetime has been specified.");
				}
			if (XSSLog.m_bFileSysEntryTrace)
				XSSLog.log(17,"TrashPruningTimerTask:303","Trash pruning finished for docstore " + p_docstoreName );
			}
		finally
			{
			if (l_pruningContext != null)
				l_pruningContext.rollbackContext();
			if (l_taskAgent != null)
				l_taskAgent.finish();
			}
		}

	/* *
	 * Delete expired entry in trash. Entries are deleted from trash if their trash date is earlier than p_expiretime.
	 * @param p_entryName The entry below which expired trash entries are searched
	 * @param p_vs The virtual server of the entry
	 * @param p_expiretime Entries trashed before this time are deleted
	 * @param p_context Context with trust level of TrashPruning user
	 * @param p_stoppableThread The thread whose running state is checked to stop early
	 */
	private static void pruneExpired(String p_entryName, VirtualServer p_vs, Timestamp p_expiretime, Context p_context, CleanlyStoppableThread p_stoppableThread) throws BridelinException
		{
		String l_dateString = ServletUtil.formatDateToISO8601(p_expiretime);

		// The search selects entries whose trash date is earlier than the expiry time, ordered by
		// full path descending. A path sorts after its own prefix, so children come before their
		// parent directory and a parent is reached after its contents.
		String l_query =  "<?xml version=\"1.0\"?>\n"
		+ "  <D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"http://www.bridelin.com/namespaces/StorageServer\" >\n"
		+ "  <D:basicsearch>\n"
		+ "  <D:select>\n"
		+ "    <D:prop><D:getcontentlength/></D:prop>\n"
		+ "  </D:select>\n"
		+ "  <D:from>\n"
		+ "    <D:scope>\n"
		+ "      <D:href></D:href>\n"
		+ "      <D:depth>infinity</D:depth>\n"
		+ "    </D:scope>\n"
		+ "  </D:from>\n"
		+ "  <D:where>\n"
		+ "    <D:lt>\n"
		+ "     <D:prop><X:XY_TRASH_DATE/></D:prop>     <D:literal>"+l_dateString+"</D:literal>"
		+ "    </D:lt>\n"
		+ "  </D:where>\n"
		+ " <D:orderby> <D:order>"
		+ " <D:prop><X:fullpath/></D:prop>\n"
		+ " <D:descending/> "
			+" </D:order> </D:orderby>\n"
		+ "  </D:basicsearch>\n"
		+ "<X:vserver>"+ServletUtil.makeHtmlSafe(p_vs.getName())+"</X:vserver>\n"
		+ "<X:localpath>"+ServletUtil.string2HttpSafe(p_entryName)+"</X:localpath>\n"
		+ "  </D:searchrequest>";

		if (XSSLog.isEnabled( 17 ))
			XSSLog.log( 17,  "TrashPruningTimerTask:168", "Delete expired entry in trash");


		long l_logCount = 0;
		int l_maxTxnCountBeforeCommit = getMaxTxnCountBeforeCommit();
		//Get the entries to be deleted.
		boolean l_timedOut = !p_stoppableThread.isRunning();
		Set<String> l_processedEntryIDs = new HashSet<String>();
		// Each pass re-runs the search and works through its results. The loop ends when the
		// search finds nothing, when the thread's stop time passes, or when a pass repeats entries
		// already committed in the previous pass.
		while(!l_timedOut)
			{
			Set<String> l_currentQueryEntryIDs = new HashSet<String>();
			Set<String> l_currentTransactionEntryIDs = new HashSet<String>();

			//Delete the entries from trash.
			DaslStatement l_daslStatement = new DaslStatement(l_query, p_context, false);
			DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true, true, -1);
			if(!l_daslResult.nextEntry())
				break;

			List<String> l_entriesToPrune = new ArrayList<String>();
			do
				{
				FileSystemEntry l_entry = l_daslResult.getCurrentEntry();
				l_entriesToPrune.add(l_entry.getName());
				}while(l_daslResult.nextEntry());
			l_daslResult = null;
			
			/*
				In the loop below, the context is committed whenever the parent of the current entry differs from the parent of the previous one,
				so that the changes to one parent's children are committed together.
				Entries that are still in the trash are deleted first; entries that are no longer in the trash are collected
				and processed afterwards.
			*/
			Set<String> l_entriesMovedOutOfTrashSorted = new TreeSet<String>();

			
			String l_parentOfLastEntry = null;
			int l_commitCount=0;
			for(String l_entryToPrune:l_entriesToPrune)
				{
				/*
				 *	We intentionally drop the current search results because something in the loop might conflict
				 * and roll the context back, rendering our current search results empty
				 */
				
				String l_parentOfCurrentEntry = FileSystemUtil.getParentFullName(l_entryToPrune);
				// Moving on to a different parent commits the previous parent's changes together.
				if(l_parentOfLastEntry != null && !l_parentOfCurrentEntry.equals(l_parentOfLastEntry))
					{
					l_commitCount = 0;
					p_context.commitContext();
					}
				l_parentOfLastEntry = l_parentOfCurrentEntry;
				// The entry may already be gone, for example removed together with a directory
				// deleted earlier in this pass, so it is skipped.
				FileSystemEntry l_entry = FileSystem.findEntry(p_vs, l_entryToPrune, false, p_context);
				if (l_entry==null)
					continue;
				// An entry no longer under any trash can is not deleted. Its trash properties are
				// removed afterwards instead.
				if(TrashUtil.isAnyParentATrashCan(l_entry, p_context))
					{
					l_currentTransactionEntryIDs.add(l_entry.getEntryID());
					l_logCount++;
					if (l_logCount % 1000 == 0 && XSSLog.m_bFileSysEntryTrace  )
						XSSLog.log(17, "TrashPruningTimerTask:188","Deleting "+ l_entry.getName());
						
					try
						{
						l_entry.delete(false);
						
						l_commitCount++;
						// Deletes are committed in batches of getMaxTxnCountBeforeCommit(). Entry
						// IDs move into l_currentQueryEntryIDs only after their commit, so IDs
						// from rolled-back work are never counted as processed.
						if(l_commitCount % l_maxTxnCountBeforeCommit == 0)
							{
							p_context.commitContext();
							l_currentQueryEntryIDs.addAll(l_currentTransactionEntryIDs);
							l_currentTransactionEntryIDs.clear();
							}
						}
					catch (BridelinException l_e)
						{
						// When the transaction limit is exceeded, everything since the last commit
						// is rolled back, including earlier deletes in this batch. Those entries
						// still match the search and come back in the next pass. Only this entry
						// is then removed piece by piece.
						if (l_e.isWrappedInstanceOf(TransactionLimitExceededException.class))
							{
							//We will need not only to remove the trash property, but also to 
							// delete files in subdirectories			
							p_context.rollbackContext();
							l_currentTransactionEntryIDs.clear();
							//Use depth-first search to delete all the files and directories
							depthFirstDelete(l_entry, p_context, p_stoppableThread);
							l_currentQueryEntryIDs.add(l_entry.getEntryID());
							}
						else
							throw l_e;
						}				
					}
				else
					{
					//	This entry is no longer in the trash
					//	So, we add it to a list of entries to have this operation processed later
					//	Note, if we try to delete entries before sorting the rest, we might orphan an ancestor
					l_entriesMovedOutOfTrashSorted.add(l_entry.getName());
					}
				l_timedOut = !p_stoppableThread.isRunning();
				if (l_timedOut)
					break;
				}
				
			for(String l_entryMovedOut:l_entriesMovedOutOfTrashSorted)
				{
				FileSystemEntry l_entry = FileSystem.findEntry(p_vs, l_entryMovedOut, false, p_context);
				if (l_entry==null)
					continue;
				l_currentTransactionEntryIDs.add(l_entry.getEntryID());
				((DirectoryEntry)l_entry).removeTrashProperties();
				
				l_commitCount++;
				if(l_commitCount % l_maxTxnCountBeforeCommit == 0)
					{
					p_context.commitContext();
					l_currentQueryEntryIDs.addAll(l_currentTransactionEntryIDs);
					l_currentTransactionEntryIDs.clear();
					}
				l_timedOut = !p_stoppableThread.isRunning();
				if (l_timedOut)
					break;
				}

			// On timeout, uncommitted work is rolled back and its IDs are dropped. Only committed
			// IDs take part in the repeat check below.
			if(l_timedOut)
				{
				p_context.rollbackContext();
				l_currentTransactionEntryIDs.clear();
				}
			else
				{
				p_context.commitContext();
				l_currentQueryEntryIDs.addAll(l_currentTransactionEntryIDs);
				l_currentTransactionEntryIDs.clear();
				}
			
			// An ID committed in this pass and also in the previous pass, whose entry still
			// exists, means the search keeps returning the same entries. This is reported as a
			// critical error and pruning stops rather than looping forever.
			List<FileSystemEntry> l_repeatedEntries = new ArrayList<FileSystemEntry>();
			for(String l_entryID: l_currentQueryEntryIDs)
				if(l_processedEntryIDs.contains(l_entryID))
					{
					FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryID, false, p_context);
					if(l_entry != null)
						{
						l_repeatedEntries.add(l_entry);
						if(XSSLog.isEnabled( 17 ))
							XSSLog.log( 17, "TrashPruningTimerTask:379", "Warning: repeatedly processing " + l_entry.getName());
						}
					}
			int l_maxNumOfRepeatedEntriesToShow = 3;
			l_maxNumOfRepeatedEntriesToShow = RuntimeProperties.getInstance().getIntegerValue("TrashPrunningTimerTask.maxNumOfRepeatedEntriesToShow", l_maxNumOfRepeatedEntriesToShow);
			if (l_repeatedEntries.size() > 0)
				{
				StringBuffer l_sb = new StringBuffer();
				for(int i=0; i<l_maxNumOfRepeatedEntriesToShow && i<l_repeatedEntries.size(); i++)
					{
					FileSystemEntry l_entry = l_repeatedEntries.get(i);
					l_sb.append(i>0 ? ",\n" : "").append("[").append(l_entry.getName()).append("(").append(l_entry.getEntryID()).append(")]");
					}
				
				MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
				String l_message = l_msgBundle.getFormattedString("XM_MESSAGE_TRASH_PRUNING_REPEATED_ENTRIES_DETAIL", new Object[] {l_sb.toString(), Integer.valueOf(Math.min(l_repeatedEntries.size(), l_maxNumOfRepeatedEntriesToShow)), Integer.valueOf(l_repeatedEntries.size())});
				CriticalErrorReporterImpl.getInstance().reportCriticalError(10, l_message);
				break;
				}
			// Only the previous pass is remembered, so repeats are detected between consecutive
			// passes only.
			l_processedEntryIDs = l_currentQueryEntryIDs;
			}
		}

	/**
	 * Works in three phases, each in batches of up to l_maxEntriesToLoad IDs. First, files with an
	 * expired trash date. Second, empty directories with an expired trash date, followed by their
	 * expired parents. Third, the remaining directories, for which only the trash properties are
	 * removed. Each phase runs only while the previous one has asked to continue.
	 */
	private static void pruneExpiredForDocstore(String p_docstoreName, Timestamp p_expiretime, CleanlyStoppableThread p_stoppableThread, Context p_context) throws BridelinException
		{
		JDBCConnection l_dbcon = ((ContextImpl) p_context).getDBConnection(p_docstoreName);
		TrashPruningTimerTaskSql l_trashSql = (TrashPruningTimerTaskSql) l_dbcon.sqlClassLookup(TrashPruningTimerTask.class.getName());
		PropertyDefinition l_trashDatePropDef = TrashUtil.getTrashDatePropertyDef(p_context);
		
		if(l_trashDatePropDef == null)
			{
			throw new StorageServerException("Undefined trash date property", p_context);
			}
		
		boolean l_continueProcessing = p_stoppableThread.isRunning();
		// The default batch of 50000 IDs can be overridden by the runtime property
		// TrashPruningTimerTask.maxEntriesToLoad.
		int l_maxEntriesToLoad = 50000;
		l_maxEntriesToLoad = RuntimeProperties.getInstance().getIntegerValue("TrashPruningTimerTask.maxEntriesToLoad", l_maxEntriesToLoad);
		long l_logCount = 0;
		Set<String> l_previouslyProcessedEntryIDs = new HashSet<String>();
		while(l_continueProcessing)
			{
			//Get file with expire dates
			Set<Integer> l_intEntryIDs = l_trashSql.getFilesWithExpiredTrashProp(((DeadPropertyDefinition)l_trashDatePropDef).getID(), p_expiretime, l_maxEntriesToLoad, l_dbcon);
			Set<String> l_expiredFilesEntryIDs = convertEntryIDs(p_docstoreName, l_intEntryIDs);
			l_intEntryIDs = null;
			
			l_continueProcessing = processAllEntriesWithTrashProp(l_expiredFilesEntryIDs, l_previouslyProcessedEntryIDs, false, p_stoppableThread, l_logCount, p_context);
			// A batch smaller than the limit was the last one. For example, with the default
			// 50000, a batch of 49999 ends this phase.
			if(l_expiredFilesEntryIDs.size() < l_maxEntriesToLoad)
				break;
			l_previouslyProcessedEntryIDs = l_expiredFilesEntryIDs;
			}
		
		// now, we will remove the directories, but we will remove all of the parents that also have the trash property
		l_previouslyProcessedEntryIDs = new HashSet<String>();
		while(l_continueProcessing)
			{
			//Get empty directories with expire dates
			Set<Integer> l_intEntryIDs = l_trashSql.getDirectoriesWithExpiredTrashProp(true, ((DeadPropertyDefinition)l_trashDatePropDef).getID(), p_expiretime, l_maxEntriesToLoad, l_dbcon);
			Set<String> l_expiredEmptyDirEntryIDs = convertEntryIDs(p_docstoreName, l_intEntryIDs);
			l_intEntryIDs = null;
			
			// On the last batch of empty directories, their expired parents are walked upward as
			// well. A parent becomes empty only once its children are deleted.
			if(l_expiredEmptyDirEntryIDs.size() < l_maxEntriesToLoad)
				{
				l_continueProcessing = processAllExpiredParentsInTrash(l_expiredEmptyDirEntryIDs, p_expiretime, p_stoppableThread, l_logCount, p_context);
				break;
				}

			l_continueProcessing = processAllEntriesWithTrashProp(l_expiredEmptyDirEntryIDs, l_previouslyProcessedEntryIDs, false, p_stoppableThread, l_logCount, p_context);
			l_previouslyProcessedEntryIDs = l_expiredEmptyDirEntryIDs;
			}
			
			
		l_previouslyProcessedEntryIDs = new HashSet<String>();
		while(l_continueProcessing)
			{
			//Get moved directories with expire dates
			Set<Integer> l_intEntryIDs = l_trashSql.getDirectoriesWithExpiredTrashProp(false, ((DeadPropertyDefinition)l_trashDatePropDef).getID(), p_expiretime, l_maxEntriesToLoad, l_dbcon);
			Set<String> l_expiredMovedDirEntryIDs = convertEntryIDs(p_docstoreName, l_intEntryIDs);
			l_intEntryIDs = null;
			
			// In this phase entries still in the trash are skipped, and only trash properties are
			// removed.
			l_continueProcessing = processAllEntriesWithTrashProp(l_expiredMovedDirEntryIDs, l_previouslyProcessedEntryIDs, true, p_stoppableThread, l_logCount, p_context);
			if(l_expiredMovedDirEntryIDs.size() < l_maxEntriesToLoad)
				break;
			}
		}

	/**
	 * Turns this docstore's numeric IDs into the entry-ID form that findEntryFromEntryID takes.
	 */
	private static Set<String> convertEntryIDs(String p_docstore, Set<Integer> p_intEntryIDs)
		{
		Set<String> l_composedEntryIDs = new HashSet<String>();
		for(Integer l_intEntryId: p_intEntryIDs)
			{
			l_composedEntryIDs.add(DirectoryEntry.getEntryID(l_intEntryId.intValue(), p_docstore));
			}
		return l_composedEntryIDs;			
		}

	/**
	 * The parents of the current level are looked up before that level is deleted. Deleted entries
	 * can no longer be found, so the upward walk needs the parents first. Processing ends when a
	 * level yields no parents or a step asks to stop.
	 */
	private static boolean processAllExpiredParentsInTrash(Set<String> p_expiredTrashParents, Timestamp p_expiretime, CleanlyStoppableThread p_stoppableThread, long p_logCount, Context p_context) throws BridelinException
		{
		boolean l_continueProcessing = true;
		Set<String> l_parentsToProcess = p_expiredTrashParents;
		
		while(l_continueProcessing && l_parentsToProcess.size() > 0)
			{
			Set<String> l_moreExpiredTrashParents = getEntryIDsOfAllExpiredTrashParents(l_parentsToProcess, p_expiretime, p_context);
			l_continueProcessing = processAllEntriesWithTrashProp(l_parentsToProcess, new HashSet<String>(), false, p_stoppableThread, p_logCount, p_context);
			l_parentsToProcess = l_moreExpiredTrashParents;
			}
		return l_continueProcessing;
		}

	private static Set<String> getEntryIDsOfAllExpiredTrashParents(Set<String> p_expiredEmptyDirEntryIDs, Timestamp p_expiretime, Context p_context) throws BridelinException
		{
		Set<String> l_parentsInTrash = new HashSet<String>();
	
		for(String l_emptyDirEntryID: p_expiredEmptyDirEntryIDs)
			{
				FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_emptyDirEntryID, false, p_context);
				if(l_entry != null)
				{
					String l_parentName = FileSystemUtil.getParentFullName(l_entry.getName());
					FileSystemEntry l_parent = FileSystem.findEntry(l_entry.getVirtualServer(), l_parentName, false, p_context);
					TimestampProperty l_trashProp = (TimestampProperty) l_parent.getProperty(TrashUtil.getTrashDatePropertyDef(p_context),false, p_context);
					if(TrashUtil.isAnyParentATrashCan(l_parent, p_context) && l_trashProp.getTimestampValue().getTime() < p_expiretime.getTime())
						l_parentsInTrash.add(l_parent.getEntryID());
				}
				// Nothing is changed during this lookup, so the context is rolled back after each
				// entry.
				p_context.rollbackContext();
			}


		return l_parentsInTrash;	
		}

	private static boolean processAllEntriesWithTrashProp(Set<String> p_expiredFilesEntryIDs, Set<String> p_processedEntryIDs, boolean p_onlyRemoveTrashProperty, CleanlyStoppableThread p_stoppableThread, long p_logCount, Context p_context) throws BridelinException
		{
		if(!p_onlyRemoveTrashProperty)
			{
			// The repeat check only runs when entries are being deleted. In property-only mode it
			// is skipped.
			boolean l_closeConnection = !checkRepeatedEntries(p_expiredFilesEntryIDs, p_processedEntryIDs, p_context);
			if(l_closeConnection)
				return false;
			}
		int l_notProcessedEntriesCount=0;
		for(String l_entryId: p_expiredFilesEntryIDs)
			{
			if(!p_stoppableThread.isRunning())
				{
				return false;
				}
			if(!processOneEntry(l_entryId, p_logCount++, p_context,p_onlyRemoveTrashProperty))
				{
				l_notProcessedEntriesCount++;
				}
			}
		// More than a quarter of the batch failing is logged. For example, with 100 IDs, 26
		// failures are logged and 25 are not. Only in property-only mode does this also stop
		// further processing.
		if(l_notProcessedEntriesCount > p_expiredFilesEntryIDs.size()/4)
			{
			if(XSSLog.isEnabled(17))
				XSSLog.log(17, "TrashPruningTimerTask:590", "Found "+l_notProcessedEntriesCount + " entries that could not be processed in one iteration.");
			if(p_onlyRemoveTrashProperty)
				return false;
			}
		
		return true;
		}

	/**
	 * Returns false, and raises a critical error naming up to maxNumOfRepeatedEntriesToShow
	 * entries (default 3), when any current ID was already processed in the previous batch and its
	 * entry still exists.
	 */
	private static boolean checkRepeatedEntries(Set<String> l_currentQueryEntryIDs, Set<String> l_processedEntryIDs, Context p_context) throws BridelinException
		{
		List<FileSystemEntry> l_repeatedEntries = new ArrayList<FileSystemEntry>();
		for(String l_entryID: l_currentQueryEntryIDs)
			if(l_processedEntryIDs.contains(l_entryID))
				{
				FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryID, false, p_context);
				if(l_entry != null)
					{
					l_repeatedEntries.add(l_entry);
					if(XSSLog.isEnabled( 17 ))
						XSSLog.log( 17,"TrashPruningTimerTask:379",  "Warning: repeatedly processing " + l_entry.getName());
					}
				}
		int l_maxNumOfRepeatedEntriesToShow = 3;
		l_maxNumOfRepeatedEntriesToShow = RuntimeProperties.getInstance().getIntegerValue("TrashPrunningTimerTask.maxNumOfRepeatedEntriesToShow", l_maxNumOfRepeatedEntriesToShow);
		if (l_repeatedEntries.size() > 0)
			{
			StringBuffer l_sb = new StringBuffer();
			for(int i=0; i<l_maxNumOfRepeatedEntriesToShow && i<l_repeatedEntries.size(); i++)
				{
				FileSystemEntry l_entry = l_repeatedEntries.get(i);
				l_sb.append(i>0 ? ",\n" : "").append("[").append(l_entry.getName()).append("(").append(l_entry.getEntryID()).append(")]");
				}
			
			MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
			String l_message = l_msgBundle.getFormattedString("XM_MESSAGE_TRASH_PRUNING_REPEATED_ENTRIES_DETAIL", new Object[] {l_sb.toString(), Integer.valueOf(Math.min(l_repeatedEntries.size(), l_maxNumOfRepeatedEntriesToShow)), Integer.valueOf(l_repeatedEntries.size())});
			CriticalErrorReporterImpl.getInstance().reportCriticalError(10, l_message);
			return false;
			}
		return true;
		}

	/**
	 * Handles one entry in its own transaction and commits it. Returns false without committing in
	 * three cases: the entry is gone, the entry is still in the trash during property-only mode,
	 * or the entry is a directory too large to delete in one transaction.
	 */
	private static boolean processOneEntry( String p_entryId, long p_logCount, Context p_context, boolean p_onlyRemoveTrashProperty ) throws BridelinException
		{
		FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(p_entryId, false, p_context);
			
		if(l_entry == null)
			return false; //Entry has been deleted already
					
		if(TrashUtil.isAnyParentATrashCan(l_entry, p_context))
			{
			//This entry is still in the trash, so it can be deleted

			if(p_onlyRemoveTrashProperty)
				{
				// we are trying to be strict about transactions at this point
				p_context.rollbackContext();
				return false;
				}
			
			p_logCount++;
			if ( (p_logCount % 1000 == 0) && XSSLog.m_bFileSysEntryTrace  )
				XSSLog.log( 17,  "TrashPruningTimerTask:188", "Deleting "+ l_entry.getName());

			try
				{
				l_entry.delete(false);
				}
			catch(BridelinException l_e)
				{
				// Only a directory that is too large is skipped. It stays expired and can be found
				// again by a later run. Any other failure, including one on a file, is rethrown.
				if(l_entry instanceof FileSystemDirectory && l_e.isWrappedInstanceOf(TransactionLimitExceededException.class))
					{
					// the directory is too large for one transaction, so skip it for now
					p_context.rollbackContext();
					return false;
					}
				throw l_e;
				}												
			}
		else
			{
			//The entry has been moved out of or below trash
			((DirectoryEntry)l_entry).removeTrashProperties();
			}
		p_context.commitContext();
		return true;
		}

	/**
	 * Deletes a tree in small transactions. Each file is committed on its own. A directory is
	 * deleted only on a visit that pushes no subdirectory, so it is revisited after its
	 * subdirectories have been popped.
	 */
	private static void depthFirstDelete(FileSystemEntry p_entry, Context p_context, CleanlyStoppableThread p_stoppableThread) throws BridelinException
		{
		
		Stack<FileSystemDirectory> l_stack = new Stack<FileSystemDirectory>();

		if(p_entry instanceof FileSystemFile)
			{
			p_entry.delete(false);
			p_context.commitContext();
			return;
			}
		if(p_entry instanceof FileSystemDirectory)
			l_stack.push((FileSystemDirectory)p_entry);
		
		boolean l_timedOut = !p_stoppableThread.isRunning();
		while(!l_timedOut && !l_stack.isEmpty())
			{
			int l_numPushed = 0;

			FileSystemDirectory l_directory = l_stack.peek() ;
			// The directory is looked up again on every visit, because commits on earlier visits
			// changed its contents.
			l_directory = (FileSystemDirectory) FileSystem.findEntry(l_directory.getVirtualServer(), l_directory.getName(), true, p_context);
			if(l_directory != null)
				{
				FileSystemEntry[] l_children = l_directory.getDirectoryContents(false, true);
				for(int i=0; i < l_children.length  && !l_timedOut; i++, l_timedOut = !p_stoppableThread.isRunning())
					{

					FileSystemEntry l_child = l_children[i];
					if(l_child instanceof FileSystemFile)
						{
						l_child.delete(false);
						p_context.commitContext();
						}
					else if(l_child instanceof FileSystemDirectory)
						{
						l_numPushed++;
						l_stack.push((FileSystemDirectory)l_child);						
						}
					
					}
				}
			// Nothing was pushed on this visit, so the top directory is popped and deleted. It is
			// looked up again in case it is already gone.
			if(l_numPushed == 0)
				{
				FileSystemDirectory l_popped = l_stack.pop();
				l_directory = (FileSystemDirectory) FileSystem.findEntry(l_popped.getVirtualServer(), l_popped.getName(), true, p_context);
				if(l_directory != null)
					l_directory.delete(false);
				p_context.commitContext();
				}
			l_timedOut = !p_stoppableThread.isRunning();
			}
		// On timeout, only the uncommitted part is rolled back. Entries committed so far stay
		// deleted.
		if(l_timedOut)
			{
			p_context.rollbackContext();
			}
		}


	/**
	 * Size of a commit batch. A limit of -1 or above 50 gives 50. A limit of 50 gives 25, and 40
	 * gives 20. A limit of 1 or 0 gives 1, committing after every entry.
	 */
	private static int getMaxTxnCountBeforeCommit()
		{
		int l_ret = 50;
		
		int l_transactionLimit = Parameters.getTransactionChangedEntryLimit(); 
		if(l_transactionLimit == -1 || l_transactionLimit > l_ret)
			{
			// no transaction limit (or the limit is greater than our preferred number)
			return l_ret;
			}
		if(l_transactionLimit > 1)
			{
			// commit after half of the transaction limit
			l_ret = l_transactionLimit/2;
			}
		else
			{
			// limit is too small, so we will only add 1 entry before committing
			l_ret = 1;
			}
		return l_ret;
		}


	/**
	 * Constructor
	 *
	 */
	private TrashPruningTimerTask(String p_name)
		{
		super( p_name );
		}

	/**
	 * @param p_startTime 
	 * 
	 */
	synchronized private void adjustStopTime(long p_startTime)
		{
		long l_runInterval = ThreadConfigurationImpl.getInstance().getConfiguredThreadRunInterval( "T_TRASH_PRUNER");
		// A run may use 90% of the configured interval. For example, a 24-hour interval stops
		// about 21.6 hours after the start.
		long l_runDuration = l_runInterval*90/100;

		m_stopTime = p_startTime +  l_runDuration;
		}

	/**
	 * threads can theoretically be quite slow, so we try to ensure that we
	 * get finished off within 90% of the configured run interval
	 */
	private long m_stopTime = System.currentTimeMillis();

	/**
	 * set up tolerance window to 2 minutes, so let's us start a thread up
	 * within 2 minutes of its start hour
	 */
	private final static long   TOLERANCE = 1000 * 60 * 2;

	/**
	 * The instance is created when the class is initialised. getInstance() sees null only if it is
	 * called during that initialisation.
	 */
	private static TrashPruningTimerTask m_task = new TrashPruningTimerTask("TrashPruningTimerTask");

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/trash/TrashPruningTimerTask.java#40 $");
		}

	}
