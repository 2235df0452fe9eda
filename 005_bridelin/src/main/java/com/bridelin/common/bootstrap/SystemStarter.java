package com.bridelin.common.bootstrap;

import com.bridelin.common.InternalException;
import com.bridelin.common.KeepAliveThread;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrimaryNetworkAddressChangedListener;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.QueryTimeoutThread;
import com.bridelin.fileSystem.BandwidthUsedListener;
import com.bridelin.fileSystem.DirectorySizeManagerThread;
import com.bridelin.fileSystem.FileSystemManagerThread;
import com.bridelin.fileSystem.StorageThread;
import com.bridelin.fileSystem.SystemConsistencyChecker;
import com.bridelin.fileSystem.TaskManagerThread;
import com.bridelin.fileSystem.events.FileSystemEntryIdChangedListener;
import com.bridelin.fileSystem.events.RemoveNullResourceListener;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.feature.DefaultAccessLoggingFeature;
import com.bridelin.fileSystem.feature.DefaultVersioningFeature;
import com.bridelin.fileSystem.feature.DenyAnonymousCommentInheritanceListener;
import com.bridelin.fileSystem.logger.AccessLogger;
import com.bridelin.fileSystem.trash.TrashPruningTimerTask;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.TransactionLimitListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.DocumentStoreCache;
import com.bridelin.storageServer.actionLog.events.ActionLoggingEventWrapper;
import com.bridelin.storageServer.actionLog.events.ActionLoggingListener;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.storageServer.api.search.content.ContentSearch2;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;
import com.bridelin.storageServer.classification.ClassificationValidationListener;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.storageServer.directoryService.LdapCachesManagerThread;
import com.bridelin.storageServer.events.ServerTimedOutEventListener;
import com.bridelin.storageServer.events.UserLoginEventListenerImpl;
import com.bridelin.storageServer.notification.NotificationEngine;
import com.bridelin.storageServer.notification.NotificationEventQueue;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionUtil;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagement5015LogListener;
import com.bridelin.storageServer.recordsManagement.reports.VitalDocumentEmailThread;
import com.bridelin.storageServer.search.content.IndexingRequestLoaderThread;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.index.IndexingEventListener;
import com.bridelin.storageServer.search.content.index.IndexingThread;
import com.bridelin.storageServer.search.engine.IndexMaintenanceThread;
import com.bridelin.storageServer.search.engine.IndexSearcherMaintenanceThread;
import com.bridelin.storageServer.search.engine.IndexingThreadManager;
import com.bridelin.storageServer.smb.SMBBridelinServer;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.output.XSSLogger;
import com.bridelin.workflow.WorkflowSubsystemInitializer;
import com.bridelin.workflow.jetengine.WorkflowExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

/**
 * The one and only system startup/shutdown routine for the entire server.
 **/
public class SystemStarter {
	/**
	 * Asynchronous Wrapper class - allow for startSystem to be called without blocking the current thread
	 */
	private static class SystemStarterRunnable implements Runnable {
		
		/**
		 * Initializer for the runnable.
		 */
		public SystemStarterRunnable () {
		
		}
		
		/**
		 * Runs startSystem in the thread executing this runnable
		 */
		public void run () {
			startSystem();
		}
	} //EO: SystemStarterRunnable
	
	/**
	 * Starts the server in an asynchronous thread.  See {@link #startSystem()}
	 * 
	 */
	public static void startSystemUsingSubthread () {
		SystemStarterRunnable l_ssr = new SystemStarterRunnable();
		Thread l_t = new Thread(l_ssr);
		l_t.start();
	} 
	
	
	/**
	 * The one and only system initialization routine for the entire server.
	 * Stops any previously running system threads and starts them again.
	 * <P>
	 * At startup we check the time diff between the application server and the database
	 * server.  If it is more than 30 minutes we abort the startup of the server.
	 **/
	public static synchronized void startSystem(){	
		try{			
		    //verifies that server is not too off from dbserver time
			checkSystemTimeOffset();
			
			//block system events while the threads are being restarted
			boolean l_previousState = StorageServerEventBrokerImpl.setSystemEventsBlocked(true);
			// Threads are stopped and started while system events are blocked, so no event is
			// dispatched to a half-registered listener set between clearListeners in
			// stopThreadsForRestart and re-registration in startThreads.
			try{
				stopThreadsForRestart();
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:308", "SystemStarter has stopped previously running delegation threads ");
				
				startThreads();
			}finally{
				// Restores only the blocked state this call changed: if events were already
				// blocked before the restart, they stay blocked so an outer caller's block is not
				// lifted early.
				if (!l_previousState) StorageServerEventBrokerImpl.setSystemEventsBlocked(false);
			}
			
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:315", "SystemStarter has started delegation threads ");
			
			try {
				// Registration happens after the threads are started; a failure is logged only for
				// server instances and does not undo the thread startup.
				if (ParameterMaster.SERVER_INSTANCE) ParameterMaster.registerServer();
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:329", "SystemStarter has registered this server ");
			} catch (InternalException l_ie) {
			    if (ParameterMaster.SERVER_INSTANCE)
			    	XSSLog.logException(1, "SystemStarter:305", "Failure to register server with database", l_ie);
			}
			
			// load encoding characters
			EncodingUtil.reload();
			
			if (ParameterMaster.SERVER_INSTANCE)
				ParameterMaster.logParameterListing();					

		} catch(Throwable l_xe) {
			// Any failure, including the RuntimeException from the clock check, is logged here and
			// not rethrown, so a caller (or the subthread) never sees startup fail; the server is
			// simply left not running.
			XSSLog.logException(0, "SystemStarter:298", "Failure to start storage server or event threads", l_xe);
		}							
	}
	  
	/**
	 * Start the system threads and the storage server web app (if this instance is marked as a system instance)
	 * @throws InternalException 
	 */
	public static synchronized void startThreads() throws BridelinException {					
		
		// A start while a stop is still in progress would race the threads being shut down, so it
		// is refused instead of starting a second copy.
		if(ParameterMaster.areThreadsBeingStopped()){
			throw new InternalException("Attempt to start the server before it was shut down");			
		}
			
		// ServerGroup should be reloaded before things like DirectorySizeManagerThread
		ServerGroup.reloadServerGroups();
		
		// SearchConfiguration loads names of indexes and their location.
		// Must be reloaded before starting Indexing Threads.
		SearchConfiguration.reload();
		
		if(!XSSLogger.getInstance().isRunning())
		    //ensures that the logger is started
		    XSSLogger.getInstance().startRunning();
		
		if(!KeepAliveThread.getInstance().isRunning())
			KeepAliveThread.getInstance().startRunning();
		
		/** Start the default features and the handler which denies inheritance of comments to anonymous users **/
		DefaultVersioningFeature.startRunning();
		DefaultAccessLoggingFeature.startRunning();
		
		DenyAnonymousCommentInheritanceListener.startRunning();
			
		//add extra listeners 
		registerUserLoginSuccessfulEventListener();
		
		if (!TaskManagerThread.getInstance().isRunning()) {
			//Instantiate task manager. In order for email task to work, this must be started up
			TaskManagerThread.getInstance().startRunning();
		}
		
		QueryTimeoutThread.getInstance().startRunning();
		
		LdapCaches.reload();
		DocumentStoreCache.reload();
		
		//Don't start threads if this is a client only instance
		if(ParameterMaster.SERVER_INSTANCE){
			//register required listeners... NOTE, this gets reset each time start/StopThreads get called there fore we must make sure that 
			//these listeners get registered before the NotificationEventQueue fires up
			registerActionLoggingListener();
			
			//Start the notifications event queue
			if (!NotificationEventQueue.getInstance().isRunning())
				NotificationEventQueue.getInstance().startRunning();
			
			StorageServerEventBrokerImpl.getInstance().startRunning();
			
			DirectorySizeManagerThread.getInstance().startRunning();
			
			//Register the FileSystemEntryIdChanged listener which will fire the asynch event
			StorageServerEventBrokerImpl.addAsyncListener(new FileSystemEntryIdChangedListener());
			//Register the listener that loads new IP addresses into cache when they are changed
			StorageServerEventBrokerImpl.addAsyncListener(new PrimaryNetworkAddressChangedListener());
			//register listener for server timeout events
			StorageServerEventBrokerImpl.addAsyncListener(new ServerTimedOutEventListener());
			//register listener that removes null resources
			StorageServerEventBrokerImpl.addAsyncListener(new RemoveNullResourceListener());
			
			if (Parameters.isSubscriptionsEnabled()){
				//register listeners for notification engine
				NotificationEngine.getInstance().registerListeners();
			}

			//if there are bandwidth limits enforce them
			if (Parameters.getBandwidthLimitsEnabled() != 4){
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:367", "Loading bandwidth restriction listeners");
				StorageServerEventBroker.addFileSystemBandwidthListener(BandwidthUsedListener.getInstance(), 1);	
			}
			
			//load file access logging listeners
			if (Parameters.isFileEventLoggingEnabled() ){
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:373", "Loading file access logging listeners");
				registerAccessLoggerListeners(); 
			}	            
			
			if(Parameters.isClassificationEnabled())
			{
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:654", "Loading Classification Listener");

				StorageServerEventBrokerImpl.addSyncListener(new ClassificationValidationListener());				
			}					
			
	        // Search startup failures are caught and logged, so a broken
	        // search index never stops the rest of the server from starting.
	        if (SearchConfiguration.getInstance().isSearchReady()) {
				try{
					//Start the IndexingThread
					ContentSearch2 l_search = ContentSearchFactory.createContentSearch2();
					SearchIndex l_searchIndex = l_search.getSearchIndex();
					
					// With no search index the IndexingThread and its event listener are skipped,
					// but the manager, loader and maintenance threads below still start.
					if (l_searchIndex != null) {
						IndexingThread l_indexingThread = IndexingThread.getInstance();
						l_indexingThread.setIndex(l_searchIndex);
						l_indexingThread.startRunning();						
						/* Listener that queues file system changes for indexing */
						StorageServerEventBrokerImpl.addAsyncListener(IndexingEventListener.getInstance());
					}
					
					//Start the IndexingThreadManager
					IndexingThreadManager.getInstance().startRunning();
					
					//Start the IndexingRequestLoaderThread
					IndexingRequestLoaderThread.getInstance().startRunning();
					
					//Start IndexSearcherMaintenanceThread
					IndexSearcherMaintenanceThread.getInstance().startRunning();
					
					//Start IndexMaintenanceThread
					IndexMaintenanceThread.getInstance().startRunning();				
				}catch(Throwable l_t){
					//catch any exceptions durring Indexing initialization and log them to admin log
					XSSLog.logException(1, "SystemStarter:197", "Exception during content search initialization", l_t);
				}
	        }
			
			// A changed-entry limit of -1 means no limit, so no TransactionLimitListener is
			// registered.
			if (Parameters.getTransactionChangedEntryLimit() != -1){
				StorageServerEventBrokerImpl.addImmedListener(new TransactionLimitListener());
			}
			
			// Any class that fails to load or instantiate throws InternalException out of
			// startThreads, so later steps, including setSystemIsRunning(true), are skipped.
			loadCustomEventListeners(Parameters.ASYNC_EVENT_LISTENER_CLASSES);
			loadCustomEventListeners(Parameters.SYNC_EVENT_LISTENER_CLASSES);
			loadCustomEventListeners(Parameters.IMMED_EVENT_LISTENER_CLASSES);
			
			SMBBridelinServer smb = SMBBridelinServer.getInstance();
			smb.startIfNecessary();
			
			//the SessionTimeoutCacheThread removes stale sessions.  this thread must be running before starting the web app
			if (!SessionTimeoutCacheThread.getInstance().isRunning())
				SessionTimeoutCacheThread.getInstance().startRunning();
			
			// Register the end-of-transaction listener for dispositions
			DispositionUtil.registerEndTransactionListener();
			
			//Start the VitalDocumentEmailThread which will send email to the custodians of vital documents
			VitalDocumentEmailThread.start(true);
			
			//This has to be executed before WorkflowSubsystemInitializer.initializeWorkflowSubsystem
			WorkflowSubsystemInitializer.startExecutorThreads();
			
			if(Parameters.isWorkflowEnabled()){
			    //starts workflow engine
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:210", "starting Workflow");
				WorkflowSubsystemInitializer.initializeWorkflowSubsystem();
			}else{
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:216", "Workflow is not enabled, not starting it");
			}
			
			TrashPruningTimerTask.getInstance();
			TrashPruningTimerTask.enableTrashPrunner();			
			
			startThreadManagerThread();
			
			/* start running the checks for the Shared Folder system consistency */
			SystemConsistencyChecker.getInstance().start();		
		}
		
		//if records management is enabled.
		if(Parameters.isRecordsManagementEnabled()){
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:214", "Loading RecordsManagement Listeners");
			RecordsManagementUtil.registerPolicyListeners();
			//register the 5015 log listener in the configured listen mode
			int l_rmLogListenMode = Parameters.getRecordsManagementLogListenMode();
			RecordsManagement5015LogListener l_rmLogListener = new RecordsManagement5015LogListener();
			// Modes 1, 2 and 3 select async, sync and immediate delivery; any other value
			// registers no 5015 log listener.
			if(l_rmLogListenMode == 1 ){
				//asynchronous
				StorageServerEventBrokerImpl.addAsyncListener(l_rmLogListener);
				
			}else if (l_rmLogListenMode == 2 ){
				//synchronous
                StorageServerEventBrokerImpl.addSyncListener(l_rmLogListener);
				
			}else if (l_rmLogListenMode == 3 ){
				//logs are to be handled immediately
                StorageServerEventBrokerImpl.addImmedListener(l_rmLogListener);
			};
		}
		
		//start the file system manager thread
		startFileSystemManagerThread();
		
		//start the storage thread
		startStorageThread();
		
		// An LDAP type of 0 means no LDAP is configured, so the cache manager thread is not
		// started.
		if (Parameters.getLdapType() != 0){
			// turn on the ldap caches manager thread to check that ldap caches are still ok
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:217",
					"Starting LDAP cache manager thread");
			
			startLdapCachesManagerThread();
		} 
		else {
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:222",
			"LDAP setup is not defined, not starting LDAP cache manager thread");
		}

		// Set only at the very end, so a start that throws partway leaves the system flagged as
		// not running and a later stop call is ignored.
		ParameterMaster.setSystemIsRunning(true);
		
	}
	
	/**
	 * Each start helper does nothing on a client-only instance or if the thread is already
	 * running, so it is safe to call repeatedly.
	 */
	public static synchronized void startStorageThread() {		
		if (ParameterMaster.SERVER_INSTANCE && !StorageThread.getInstance().isRunning())
			StorageThread.getInstance().startRunning();
	}
	
	public static synchronized void startFileSystemManagerThread() {		
		if (ParameterMaster.SERVER_INSTANCE && !FileSystemManagerThread.getInstance().isRunning())
			FileSystemManagerThread.getInstance().startRunning();
	}
	   
	public static synchronized void startLdapCachesManagerThread() {		
		if (ParameterMaster.SERVER_INSTANCE && !LdapCachesManagerThread.getInstance().isRunning())
			LdapCachesManagerThread.getInstance().startRunning();
	}

	public static synchronized void startThreadManagerThread() {		
		if (ParameterMaster.SERVER_INSTANCE && !ThreadManager.getInstance().isRunning())
			ThreadManager.getInstance().startRunning();
	}
	
	/**
	 * @return If all threads have stopped 
	 **/
	public static boolean areAllStoppableThreadsStopped(List<CleanlyStoppableThread> p_threads, boolean p_log){		
		boolean l_allStopped = true;
		String l_message = "";
		for(CleanlyStoppableThread l_thread : p_threads){
			if(l_thread != null ){
				// A thread counts as busy while it is still running or still working on an item,
				// even after it has been asked to stop.
				if( l_thread.isRunning() || l_thread.isWorking()){
					l_allStopped = false;
					if(!p_log){
						return false;
					}else{
						l_message += " " + l_thread.getClass().getSimpleName();
					}
				}
			}
		}
		
		if(p_log && !l_allStopped){
			if(ParameterMaster.SERVER_INSTANCE){
				XSSLog.log(37, "SystemStarter:413", "Some threads could not be stopped correctly: " + l_message);
			}else{
				if(XSSLog.m_bInfo){
					XSSLog.log(36, "SystemStarter:415", "Some threads could not be stopped correctly: " + l_message);
				}
			}
		}		
		
		XSSLogger.getInstance().flush();
		
		return l_allStopped;
	}
	
	/**
	 * @return If all threads have finished
	 */
	public static boolean areAllStoppableThreadsTerminated(List<CleanlyStoppableThread> p_threads, boolean p_log){		
		boolean l_allFinished = true;
		String l_message = "";
		for(CleanlyStoppableThread l_thread : p_threads){
			if(l_thread != null ){
				if( !l_thread.hasFinished()){
					l_allFinished = false;
					if(p_log){
						l_message += " " + l_thread.getClass().getSimpleName();
					}else{
						return false;
					}
				}
			}
		}
		
		if(p_log && !l_allFinished){
			if(ParameterMaster.SERVER_INSTANCE){
				XSSLog.log(37, "SystemStarter:413", "Some threads could not be shut down correctly: " + l_message);
			}else{
				if(XSSLog.m_bInfo){
					XSSLog.log(36, "SystemStarter:415", "Some threads could not be shut down correctly: " + l_message);
				}
			}
		}		
		
		XSSLogger.getInstance().flush();
		
		return l_allFinished;
	}
	
	/**
	 * Initiates the stopping of the system threads (the logger thread keeps running).  
	 * 
	 **/
	public synchronized static void stopAllThreads(){
		// Stopping only happens once per run; a second call while already stopped is only logged.
		if(ParameterMaster.getSystemIsRunning()){			
			try {
				ParameterMaster.initiateThreadsStopping();
			} catch (InternalException e) {
				XSSLog.logException(37, "SystemStarter:450", "Could not shutdown WFS server", e);
				
			}
			ParameterMaster.setSystemIsRunning(false);		
			if (ParameterMaster.SERVER_INSTANCE)
				XSSLog.log(35, "SystemStarter:391", "Initiating the shutdown of the WFS server.");
			
			//Stop the SystemConsistencyChecker
			SystemConsistencyChecker.getInstance().stopRunning();

			VitalDocumentEmailThread.stop(true);
			
			/* Stop the workflow subsystem */
			WorkflowSubsystemInitializer.stopWorkflowSubsystem();
			
			//need to stop the SMB server now..
			SMBBridelinServer smb = SMBBridelinServer.getInstance();
			smb.stopRunning();
			
			StorageThread.getInstance().stopRunning();
			
			FileSystemManagerThread.getInstance().stopRunning();			
			
			XSSLogger.getInstance().flush();
			
			SessionTimeoutCacheThread.getInstance().stopRunning();
			
			KeepAliveThread.getInstance().stopRunning();
			
			LdapCachesManagerThread.getInstance().stopRunning();
			
			DirectorySizeManagerThread.getInstance().stopRunning();
			
			TrashPruningTimerTask.getInstance();
			TrashPruningTimerTask.disableTrashPrunner();  
		
			TaskManagerThread.getInstance().stopRunning();
			
			QueryTimeoutThread.getInstance().stopRunning();
	        
    		IndexingThreadManager.getInstance().stopRunning(); 
    		
			IndexingRequestLoaderThread.getInstance().stopRunning();
			
			IndexSearcherMaintenanceThread.getInstance().stopRunning();
			
			IndexingThread.getInstance().stopRunning();
			    		
			IndexMaintenanceThread.getInstance().stopRunning();
        
			// The true argument is passed here on full shutdown; the restart path passes false.
			ThreadManager.getInstance().stopRunning(true);
			
			// Any periodic daemon threads not stopped by name above are stopped in one sweep.
			PeriodicDaemonThread.stopAll();
		}else{
			if (ParameterMaster.SERVER_INSTANCE){
				XSSLog.log(37, "SystemStarter:471", "Attempt to stop the server when it is not yet (or already) running was ignored.");
			}
		}
		
	}
	
	/**
	 * Waits for the threads and event queues to finish, then stops the logger and discards all database connections.
	 */
	public synchronized static void waitForEventsCleaned() {	
		try{
			// The logger is restarted in case it is not running, so messages from the stopping
			// threads are not lost.
			XSSLogger.getInstance().startRunning();
			waitForThreadsButLoggerToFinish(System.currentTimeMillis() + THREAD_FINISH_TIMEOUT, false);
			
			//Remove all events from the queue and shut down Queue Thread
			StorageServerEventBrokerImpl.getInstance().waitForCleanQueues();
			//Clear all event listeners
			StorageServerEventBrokerImpl.clearListeners();
			
			//shutdown logger thread here. Threads that write to Admin log can not finish succesfully after logger is gone 
			XSSLogger.getInstance().stopRunning();

			// After the logger stops, the code waits for thread termination, which is stronger
			// than just having stopped.
			waitForThreadsToDie(System.currentTimeMillis() + THREAD_FINISH_TIMEOUT , false);
			
			// discard all db connections	
			JDBCConnectionPool[] l_pools = JDBCConnectionPool.getAllLoadedConnectionPools();
			boolean l_allConnectionsSuccessfullyDiscarded = true;
			for (JDBCConnectionPool l_pool : l_pools) {
				l_pool.discardUnusedConnections();
				l_pool.discardUsedConnections();
				// A pool that still reports connections after both discards is only warned about;
				// shutdown continues.
				if (l_pool.getUsedConnections() > 0 || l_pool.getUnusedConnections() > 0){
					l_allConnectionsSuccessfullyDiscarded = false;
					XSSLog.log(37, "SystemStarter:645", " Warning! JDBC connection pool " + l_pool.getPoolID() + " failed to close all its database connections");
				}
			}	
			if (l_allConnectionsSuccessfullyDiscarded) {
				XSSLog.log(35, "SystemStarter:651", "All database connections were successfully discarded.");
			}
			
			// The second pair of waits uses timestamp 0 with the wait-until-stopped flag set, so
			// they loop with no timeout until every thread is actually done.
			waitForThreadsButLoggerToFinish(0, true);
			
			waitForThreadsToDie(0, true);
			
			if(ParameterMaster.SERVER_INSTANCE){
				XSSLog.log(35, "SystemStarter:654", "System halted successfully. Terminate the web applications to finish the shutdown.");
			}
			XSSLogger.getInstance().logQueueStatusShutdown();
			
			
		
		}catch(Throwable l_ie){

			XSSLog.logException(37, "SystemStarter:499", "Failed when waiting for queues to be cleaned.", l_ie);
			XSSLogger.getInstance().flushQueuesStatus();
		}finally{
			XSSLogger.getInstance().flush();					
		}
				
	}
	


	/*
	 * Stop the threads that are started again by startThreads().
	 * The logger thread keeps running.
	 */
	private static synchronized void stopThreadsForRestart(){
		//only initiate/re-initiate a restart if threads were running
		if(!ParameterMaster.getSystemIsRunning()){
			return;
		}	
		// Cleared first so the system is not reported as running while its threads are being taken
		// down.
		ParameterMaster.setSystemIsRunning(false);
		
		//Stop the IndexingThreadManager
		IndexingThreadManager.getInstance().stopRunning();	
		
		//Stop the IndexingRequestLoaderThread
		IndexingRequestLoaderThread.getInstance().stopRunning();
		
		//Stop IndexSearcherMaintenanceThread
		IndexSearcherMaintenanceThread.getInstance().stopRunning();
		
		//Stop the IndexingThread
		IndexingThread.getInstance().stopRunning();
		
		//Stop the IndexMaintenanceThread
		IndexMaintenanceThread.getInstance().stopRunning();
		
    	//Stop the SystemConsistencyChecker
    	SystemConsistencyChecker.getInstance().stopRunning();
		
		//Stop listening to and removing events
		StorageServerEventBrokerImpl.getInstance().stopRunning();
		//Clear all event listeners
		StorageServerEventBrokerImpl.clearListeners();
		
		//Stop Notification Queue Thread
		NotificationEventQueue.getInstance().stopRunning();
		
		//Stop the file system manager thread
		FileSystemManagerThread.getInstance().stopRunning();
		
		DirectorySizeManagerThread.getInstance().stopRunning();
		
		TrashPruningTimerTask.getInstance();
		TrashPruningTimerTask.disableTrashPrunner();  
		
		NotificationEngine.getInstance().unregisterListeners();
		
		// turn off the QueryTimeoutThread
		QueryTimeoutThread.getInstance().stopRunning();
		
		ThreadManager.getInstance().stopRunning(false);
		
		DenyAnonymousCommentInheritanceListener.stopRunning();
		           
        DefaultVersioningFeature.stopRunning();
        
        DefaultAccessLoggingFeature.stopRunning();
        //the SessionTimeoutCacheThread removes stale sessions. it is started again in startThreads().
        SessionTimeoutCacheThread.getInstance().stopRunning();
	}
	
	/**
	 * Registers the access logger as an asynchronous listener for file system events.
	 */
	public static void registerAccessLoggerListeners(){		
		AccessLogger l_logger = AccessLogger.getInstance();
		StorageServerEventBroker.addFileSystemEntryChangedListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryCopiedListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryCreatedListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryDeletedListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryLoggingDisabledListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryLoggingEnabledListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryMovedListener( l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryReadListener( l_logger, 1);
		StorageServerEventBroker.addCommentListener(l_logger, 1);
		StorageServerEventBroker.addFileSystemEntryACLChangedListener(l_logger, 1);
	}
	
	/**
	 * register a single UserLoginSuccessful event listener,
	 * and the UserLoginUnsuccessful listener if auditing of unsuccessful logins is enabled
	 */
	private static void registerUserLoginSuccessfulEventListener() {		
		//synchronous
		StorageServerEventBroker.addUserLoginSuccessfulEventListener(UserLoginEventListenerImpl.getInstance(), 2);
		if (Parameters.getUnsuccessfulLoginsAuditEnabled())
		{
			StorageServerEventBroker.addUserLoginUnsuccessfulEventListener(UserLoginEventListenerImpl.getInstance(), 2);
		}
	}
	
	
	
	/*
	 * Registers the listener for the action logging mechanism which reports on operations performed to the action log.
	 */
	
	private static void registerActionLoggingListener(){
		StorageServerEventBroker.addCustomEventListener(ActionLoggingListener.getInstance(), ActionLoggingEventWrapper.class, 1);
	}
	
	/**
	 * Loads listeners specified in Global Parameters
	 * @param p_listenerParamInt
	 * @throws BridelinException
	 */
	private static void loadCustomEventListeners(int p_listenerParamInt) throws BridelinException{
		// p_listenerParamInt must be one of the three *_EVENT_LISTENER_CLASSES ids; any other
		// value throws RuntimeException. Modes 1, 2 and 3 mean asynchronous, synchronous and
		// immediate.
		String[] l_listeners = null;
		String l_typeString = null;
		int l_listenMode = -1;
		
		if (p_listenerParamInt==Parameters.ASYNC_EVENT_LISTENER_CLASSES)
		{
			l_listeners = Parameters.getAsyncEventListenerClasses();
			l_typeString = "asynchronous";
			l_listenMode = 1;
		}
		else if (p_listenerParamInt==Parameters.SYNC_EVENT_LISTENER_CLASSES)
		{
			l_listeners = Parameters.getSyncEventListenerClasses();
			l_typeString = "synchronous";
			l_listenMode = 2;
		}
		else if (p_listenerParamInt==Parameters.IMMED_EVENT_LISTENER_CLASSES)
		{
			l_listeners = Parameters.getImmedEventListenerClasses();
			l_typeString = "immediate";
			l_listenMode = 3;
		}else{
			throw new RuntimeException("Unknown listener parameter " + p_listenerParamInt);			
		}
				
		if((l_listeners.length > 0) && (XSSLog.m_bAdminTrace)) {
			String l_listenersStr = null;
			l_listenersStr = ( Parameters.getGlobalParameter(p_listenerParamInt) ).getValue();
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "SystemStarter:373", "Loading custom " + l_typeString + " listeners: " + l_listenersStr);
		}
		
		// Get the (possibly empty) list of custom event class names.
		String[] l_customEventsClasses = Parameters.getCustomEventClasses();
		// Create empty CustomEvent array of the appropriate size.
		CustomEvent[] l_customEvents = new CustomEvent[l_customEventsClasses.length];
		// Try to create and add all instances of the classes in l_customEventsClasses[] to l_customEvents[].
		for (int i = 0; i < l_customEventsClasses.length; i++) {
			try {
				// The custom event classes are instantiated again on every call, so one bad class
				// name fails all three listener loads.
				l_customEvents[i] = (CustomEvent)Class.forName(l_customEventsClasses[i]).newInstance();
			} catch(Exception l_e) {
				throw new InternalException("Cannot instantiate custom event class", l_e);
			}
		}
		// Load all listeners defined by _CLASSES parameters.
		for (int i=0; i<l_listeners.length; i++)
		{
			Class l_class   = null;
			EventListener l_listen = null;
			
			try { l_class   = Class.forName(l_listeners[i]); }
			catch(Exception l_e) { throw new InternalException("Cannot instantiate custom listener class", l_e); }
			
			try { l_listen   = (EventListener)l_class.newInstance(); }
			catch(Exception l_e) { throw new InternalException("Cannot instantiate custom listener class", l_e); }
			
			if(l_listen instanceof CustomEventListener) {
				CustomEventListener l_customListener = (CustomEventListener)l_listen;
				for(int j = 0; j < l_customEvents.length; j++) {
					// A CustomEventListener is registered once for each custom event whose
					// listener base type it implements; if it matches none, it is silently not
					// registered at all.
					if(l_customEvents[j].getListenerBaseType().isInstance(l_customListener)) {
						// Add the event listener and the appropriate CustomEvent subclass.
						StorageServerEventBroker.addCustomEventListener(l_customListener, l_customEvents[j].getClass(), l_listenMode);
					}
				}
			} else {
				if( p_listenerParamInt == Parameters.ASYNC_EVENT_LISTENER_CLASSES )
					StorageServerEventBrokerImpl.addAsyncListener(l_listen);
				else if( p_listenerParamInt == Parameters.SYNC_EVENT_LISTENER_CLASSES )
					StorageServerEventBrokerImpl.addSyncListener(l_listen);
				else if( p_listenerParamInt == Parameters.IMMED_EVENT_LISTENER_CLASSES )
					StorageServerEventBrokerImpl.addImmedListener(l_listen);
			}
		}
	}
	
	/**
	 * Checks that the system clock does not differ from the database server's clock by more than the allowed tolerance.
	 **/
	public static void checkSystemTimeOffset() throws java.lang.RuntimeException, BridelinException {		
		long l_offset;
		long l_dbTime;
		
		Context l_context = null;
		try {			
			l_context = AdminUtil.getContextForAdmin("SystemStarter");
			l_dbTime  = ParameterMaster.getCurrentTimeFromDatabaseServer(l_context);
			// A positive offset means the local clock is ahead of the database. For example,
			// 2,100,000 ms ahead gives 35 minutes, which is over the 30-minute threshold.
			l_offset  = System.currentTimeMillis() - l_dbTime;			
		} finally {
			if (l_context != null)
				l_context.rollbackContext();
		}
		
		// If we return a 0, there was a failure getting the time, so just log and skip
		if(l_dbTime == 0) {
			if(XSSLog.m_bInfo) {
				XSSLog.log(36, "SystemStartup:370", "Skipping system clock synchronization check");
			}
		}
		else {
			if (Math.abs(l_offset) > OFFSET_THRESHOLD) {
				throw new java.lang.RuntimeException(
						"The system clock is " + (l_offset < 0 ? "behind" : "ahead of") + " the database server by " +  Math.abs(l_offset / 1000 / 60) + 
						" minutes, which is greater than the allowable tolerance of " + (OFFSET_THRESHOLD / 1000 / 60) + 
						" minutes.  Please adjust the " + "appropriate system clock and restart.");			
			}
			else if(XSSLog.m_bInfo && ParameterMaster.SERVER_INSTANCE) {
				long l_offsetSecs = Math.abs(l_offset / 1000);
				String l_msg = "The system clock is ";
				l_msg += (l_offsetSecs == 0 ? "synchronized with" : (l_offset < 0 ? "behind" : "ahead of"));
				l_msg += " the database server's clock";
				if(l_offsetSecs > 0) {
					l_msg += (" by " + l_offsetSecs + " seconds, which is within the acceptable range."); 
				}
				
				XSSLog.log(36, "SystemStartup:892", l_msg);
			}
		}
	}
	
	/**
	* register a servlet that has been initialized
	**/
	public static synchronized void registerServletInit() {
		m_initCount++;
	}

	/**
	* register a servlet that has had its destroy method called
	**/
	public static synchronized void registerServletShutdown() {
		m_initCount--;
	}
	
	/** 
	 * @return boolean whether all servlets have been destroyed
	 */
	public static synchronized boolean allServletsDestroyed() {
		// Uses <= 0 rather than == 0, so an unmatched shutdown call that drives the count negative
		// still reads as all destroyed.
		return m_initCount <= 0;
	}

	/**
	 * Waits for all system threads except the logger thread to stop.
	 * @param p_endTimeStamp
	 * @param p_stopWaitingOnlyWhenThreadsStopped
	 */
	private static void waitForThreadsButLoggerToFinish(long p_endTimeStamp, boolean p_stopWaitingOnlyWhenThreadsStopped) {
		List<CleanlyStoppableThread> l_threads = null;
		// The loop keeps going while servlets are still alive even after the deadline passes. With
		// p_stopWaitingOnlyWhenThreadsStopped true there is no deadline at all, and only the break
		// inside ends the loop.
		while (p_stopWaitingOnlyWhenThreadsStopped || System.currentTimeMillis() < p_endTimeStamp || !allServletsDestroyed()) {
		    //make list of the current possibly running system threads
		    l_threads = getListOfPossiblyRunningSystemThreads();
		    // The logger is excluded so it keeps running, and can keep logging, while the other
		    // threads are being stopped.
		    l_threads.remove(XSSLogger.getInstance());
		    //if all the threads have stopped, terminate the loop
		    if (areAllStoppableThreadsStopped(l_threads, false)) {
		    	break;
		    }
		    //if all threads haven't stopped repeatedly call stopRunning() on all the threads
		    for (CleanlyStoppableThread l_thread : l_threads) {
		    	// stopRunning is called again on each pass, because a thread may have been
		    	// restarted or may have missed the first request.
		    	if(l_thread != null && l_thread.isRunning()){
		    		l_thread.stopRunning();
		    	}
		    }
			try {
				Thread.sleep(100);
			} catch (InterruptedException l_e) {
				assert true;
			}
		}
		//call this method once more in order to log the threads that did not stop
		areAllStoppableThreadsStopped(l_threads, true);
		
	}

	/**
	 * Waits for all system threads to terminate.
	 * @param p_endTimeStamp
	 * @param p_stopWaitingOnlyWhenThreadsStopped
	 */
	private static void waitForThreadsToDie(long p_endTimeStamp, boolean p_stopWaitingOnlyWhenThreadsStopped) {
		List<CleanlyStoppableThread> l_threads = null;
		while (p_stopWaitingOnlyWhenThreadsStopped || System.currentTimeMillis() < p_endTimeStamp || !allServletsDestroyed()) {
		    //make list of the current possibly running system threads
		    l_threads = getListOfPossiblyRunningSystemThreads();
		    if (areAllStoppableThreadsTerminated(l_threads, false)) {
		    	break;
		    }
		    else{
		    	// Threads that have not terminated are force-killed on every 400 ms pass rather
		    	// than being left to end on their own.
		    	PeriodicDaemonThread.killAll();
		    }
			try {
				Thread.sleep(400);
			} catch (InterruptedException l_e) {
				assert true;
			}
		}
		areAllStoppableThreadsTerminated(l_threads, true);
	}

	private static List<CleanlyStoppableThread> getListOfPossiblyRunningSystemThreads() {
	    // USE Arrays.asList on the threads that are not inside the regular system start/shutdown structure
		List<CleanlyStoppableThread> l_threads = new ArrayList<CleanlyStoppableThread>(Arrays.asList(
									    //threads not a part of regular startup but in need of being shut down
									    SystemConsistencyChecker.getInstance(),
									    //also not part of regular startup
									    SMBBridelinServer.getInstance(),
									    // stop workflow threads
									    //1. JetExecutor thread
									    WorkflowExecutor.getInstance(),
									    //2. NotificationEngine thread
									    NotificationEngine.getInstance()
									   ));
		
		l_threads.addAll(PeriodicDaemonThread.getInitializedThreads());
		return l_threads;
	}	
	
	/*
	 * Number of servlets that have been initialized and not yet destroyed.
	 */
	private static int m_initCount = 0;
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long OFFSET_THRESHOLD = 30 * 60 * 1000; // 30 minutes in milliseconds
	/**
	 * Read once when the class loads; the default is 30,000 ms unless the runtime property
	 * overrides it.
	 */
	private static final long THREAD_FINISH_TIMEOUT = RuntimeProperties.getInstance().
			getLongValue("SystemStarter.millisToWaitForThreadsToFinish", 30 * 1000); // 30 seconds 	
	
	/** record source version */
	static{		
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/bootstrap/SystemStarter.java#103 $");
	}
	
}
