package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * 
 * Agent reporting status and statistics of 1 requestContext on a server.
 *
 */
public class ServerTaskAgent {
	/**
	 * C-tor
	 */
	public ServerTaskAgent(TaskAgentHolder p_holder, UserBase p_owner, boolean p_isMultiTransaction, int p_contextLocationId) {
		// Records the creating thread, which is later used for stack traces. The agent therefore
		// has to be built on the thread that runs the task.
		m_threadName = Thread.currentThread().getName();
		m_thread = Thread.currentThread();
		m_id = InternalServerTaskManager.getInstance().getNextTaskID();
		// The weak reference lets the holder be garbage collected. Once it is gone, isRunning
		// treats the task as stopped.
		m_taskAgentHolder = new WeakReference<TaskAgentHolder>(p_holder);
		m_owner = p_owner;
		m_sqlAgent = new SqlAgent(m_archivedData, p_isMultiTransaction);

		//if owner is null, the task is owned by the unauthenticated (anonymous) user
		if (m_owner == null) {
			try {
				// Lookup failure is logged and leaves the owner null, so getTaskOwner may return
				// null.
				m_owner = PrincipalManager.findUser(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
			} catch (BridelinException l_xe) {
				XSSLog.logException(0,"ContextImpl:1688",l_xe);
				m_owner = null;
			}
		}
		m_contextCreationLocation = p_contextLocationId;
	}

	/**
	 * C-tor, registers the given context location.
	 */
	public ServerTaskAgent(TaskAgentHolder p_holder, UserBase p_owner, boolean p_isMultiTransaction, String p_contextLocation) {
		// Registers the location string and keeps only the ID it is given.
		this(p_holder, p_owner, p_isMultiTransaction, ContextLocationRegister.getInstance().addLocation(p_contextLocation));
	}
	/**
	 * Returns operation type.
	 */
	public synchronized int getOperationType()
	{
		return m_operation;
	}
	
	/**
	 * Returns start time of the task.
	 * @return Timestamp of start time of task.
	 */
	public synchronized Timestamp getStartTime()
	{
		return m_start;
	}

	/**
	 * If task finished then returns the finish time of that task. If task is still running then null; 
	 * @return Timestamp of finish time of task or null if task not finished.
	 */
	public synchronized Timestamp getFinishTime() {
		return m_finish;
	}

	/**
	 * Gets task owner
	 * @return User instance which owns the task.
	 */
	public synchronized UserBase getTaskOwner()
	{
		return m_owner;
	}

	/**
	 * From internal holder returns base64 encoded string
	 * @return Base64 encoded status information string about task.
	 */
	public synchronized String getDetailedDataEncoded() {
		return m_archivedData.getDetailedDataEncoded();
	}

	/**
	 * Returns true if task is running.
	 * @return true if task is running otherwise returns false.
	 */
	public synchronized boolean isRunning() {
		TaskAgentHolder l_holder = m_taskAgentHolder.get();
		// A task counts as running only after it has been started and while its holder is still
		// reachable.
		boolean l_running = (getStartTime() != null && l_holder != null);

		// Task no longer running but never finished - mark it as finished
		if (!l_running && m_finish == null) {
			if (RuntimeProperties.getInstance().getBooleanValue("ServerTaskAgent.logLeaks", false)) {
				XSSLog.logWithStackTrace(36, "ServerTaskAgent:123", "Task leaked (=no more running but never finished), ID = " + getTaskId() + " (" + getThreadName() + "). Start stamp = "
						+ ((getStartTime() != null) ? getStartTime() : "null") + " holder = " + ((l_holder != null) ? l_holder.toString() : "null") + " creation location = '"
						+ getContextCreationLocation() + "'");
			}
			m_finish = new Timestamp(System.currentTimeMillis());
		}
		return l_running;
	}

	/**
	 * Return id of task. 
	 * @return Id for operation
	 */
	public synchronized String getTaskId() {
		return m_id;
	}

	/**
	 * Returns true if task can be killed.
	 * @return true if task can be killed.
	 */
	public synchronized boolean canBeKilled() {
		return m_taskCanBeKilled;
	}

	/**
	 * Mark task that it can be killed.
	 */
	public synchronized void setTaskCanBeKilled() {
		m_taskCanBeKilled = true;
	}

	/**
	 * Request termination of task
	 * @return true if termination was requested and the task is still running, otherwise false.
	 */
	public synchronized boolean requestKill() {
		// Kill requests on tasks not marked killable are only logged and return false.
		if (!canBeKilled())
			XSSLog.log(0, "ServerTaskAgent:88", "Requested termination of task " + getTaskId() + " of type " + getOperationType());
		else {
			m_taskKillIsRequested = true;
			// The flag is set even when the task is no longer running; only the return value
			// differs.
			if (isRunning())
				return true;
		}

		return false;
	}

	/**
	 * Sets the operation type of task.
	 * @param p_code - Operation type of task. 
	 */
	public synchronized void setOperationType(int p_code) {
		m_operation = p_code;
	}

	/**
	 * Returns the location where the task was created.
	 * @return Location where the task was created
	 */
	public synchronized String getContextCreationLocation() {
		// ID 0 means no location was registered.
		if (m_contextCreationLocation == 0)
			return "";
		return ContextLocationRegister.getInstance().getLocationFromId(m_contextCreationLocation);
	}

	public synchronized int getContextCreationLocationId() {
		return m_contextCreationLocation;
	}


	/**
	 * Start task. Configures start timestamp and registers the task in InternalServerTaskManager.
	 * if already started then new start changes are ignored/discarded.
	 * @param p_superuser true if the user has superuser permissions
	 */
	public void startIfNotStarted(boolean p_superuser) {
		boolean l_register = false;
		// Only the first call sets the start time. Registering happens outside the lock so the
		// manager is not called while this agent's monitor is held.
		synchronized (this) {
			if (m_start == null) {
				m_start = new Timestamp(System.currentTimeMillis());
				m_userHasSuperuserPermissions = p_superuser;
				l_register = true;
			}
		}

		if (l_register) {
			InternalServerTaskManager.getInstance().registerLocalTask(this);
			m_archivedData.reportStart();
		}
	}

	/**
	 * Set finish time to current time and unregisters ServerTaskAgent from InternalServerTaskManager.
	 * Logs an error if already finished.
	 */
	public void finish() {
		boolean l_unregister = false;
		synchronized (this) {
			if (m_finish == null) {
				//remove holder stored in WeakReference - WeakReference is empty when agent is not running anymore.
				m_taskAgentHolder.clear();

				m_finish = new Timestamp(System.currentTimeMillis());
				// A task that finishes without ever starting is not unregistered, because it was
				// never registered.
				if (m_start != null)
					l_unregister = true;
			} else {
				XSSLog.log(37, "ServerTaskAgent:203", "Internal Error: Agent was already finished when calling finish.");
			}
		}

		if (l_unregister) {
			// The duration is in milliseconds. m_finish and m_start are read outside the lock, but
			// once set they are not changed.
			m_archivedData.reportFinish(m_finish.getTime() - m_start.getTime());
			InternalServerTaskManager.getInstance().reportLocalTaskCompleted(this);
		}
	}

	/**
	 * Returns true if termination of the task was requested.
	 */
	public synchronized boolean isKillRequested() {
		return m_taskKillIsRequested;
	}

	/**
	 * Returns true if the task was started with superuser permissions.
	 */
	public synchronized boolean hasSuperuserPermissions() {
		return m_userHasSuperuserPermissions;
	}

	/**
	 * Retrieves the stack trace for running tasks
	 */
	public synchronized String getCurrentStacktrace() {
		// Returns a trace only while the starting thread is alive and the task has not finished;
		// otherwise null.
		if (m_thread != null && m_thread.isAlive() && m_finish == null) {
			return getThreadStacktrace(m_thread);
		}
		return null;
	}

	/**
	 * Returns the current time as snapshot time.
	 * @return Snapshot time
	 */
	public Timestamp getSnapshotTime() {
		// The current time, not the time the statistics were gathered.
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * This method determines if a fetched, running task object is consistent - i.e. it contains all valid data.
	 * @return The flag consistent (always true for the local agent).
	 */
	public boolean isDataConsistent() {
		return true;
	}

	/**
	 * Sets the task as long-running.
	 */
	public synchronized void setTaskIsLongRunning() {
		m_taskIsLongRunning = true;
	}

	/**
	 * Get information if the task is long-running or not.
	 * @return Flag whether or not the task is long running
	 */
	public synchronized boolean isLongRunning() {
		return m_taskIsLongRunning;
	}

	/**
	 * Processing method in case of an exception.
	 * @param p_exception
	 */
	public void exceptionOccured(Throwable p_exception) {
		m_archivedData.reportException(p_exception);
	}

	/**
	 * Sets the current read cache size and updates the maximum read cache size.
	 * @param p_size
	 */
	public synchronized void updateCurrentReadCacheSize(int p_size) {
		m_readCacheSize = p_size;
		// Keeps the highest size seen, e.g. sizes 5, 12, 3 leave the maximum at 12.
		if (m_maxReadCacheSize < m_readCacheSize)
			m_maxReadCacheSize = m_readCacheSize;
	}

	/**
	 * Sets the current number of instances of the TaskAgentHolder connected to this agent.
	 * @param p_count
	 */
	public synchronized void updateCurrentContextHolderCount(int p_count) {
		m_contextHolderCount = p_count;
	}

	/**
	 * Retrieves the current number of instances of the TaskAgentHolder connected to this agent.
	 */
	public synchronized int getCurrentContextHolderCount() {
		return m_contextHolderCount;
	}

	/**
	 * Retrieves the maximum read cache size.
	 */
	public synchronized int getMaxReadCacheSize() {
		return m_maxReadCacheSize;
	}

	/**
	 * Retrieves the current read cache size.
	 */
	public synchronized int getReadCacheSize() {
		return m_readCacheSize;
	}

	/**
	 * Stores the status of the read and changed cache entries.
	 * @param p_readEntries
	 * @param p_changedEntries
	 */
	public void storeCacheStatus(Map<String, ? extends Object> p_readEntries, List<DirectoryEntry> p_changedEntries) {
		// details are stored in the details holder
		m_archivedData.reportCacheStatus(p_readEntries, p_changedEntries);

		// maximum value is separately stored
		updateCurrentReadCacheSize(p_readEntries.size());
	}

	/**
	 * Returns the name of the thread which started the task.
	 * @return thread name
	 */
	public String getThreadName() {
		return m_threadName;
	}

	public SqlAgent getSqlAgent() {
		return m_sqlAgent;
	}

	/**
	 * Generates a stack trace as a string for any given thread.
	 * @return The stacktrace of the thread
	 */
	public static String getThreadStacktrace(Thread p_thread) {
		StackTraceElement[] l_stackTraceElements = p_thread.getStackTrace();

		// An empty or missing stack gives null rather than "".
		if (l_stackTraceElements != null && l_stackTraceElements.length > 0) {
			StringWriter l_stringWriter = new StringWriter();
			PrintWriter l_printWriter = new PrintWriter(l_stringWriter);
			for (StackTraceElement l_stackTraceElement : l_stackTraceElements) {
				l_printWriter.println(l_stackTraceElement);
			}

			return l_stringWriter.toString();
		}
		return null;
	}

	/*
	* Internal Status data, which is set in constructor and during the task runs.
	*/
	//holds data for detailed log
	private ExtendedAgentDataStore m_archivedData = new ExtendedAgentDataStore(this);

	//holds statistics and other internal SQLAgent data
	private SqlAgent m_sqlAgent;

	//Holds Data for normal status information - basic data - such as ID and timing, status and user data
	private String m_id;

	//operation type (as defined by the caller)
	private int m_operation = 0;

	//start time of the task
	private Timestamp m_start;

	//stop time of the task (null if not yet stopped)
	private Timestamp m_finish = null;

	//owner of the task, anonymous user if none was given, or null
	private UserBase m_owner;

	//superuser == true if task was run with superuser rights
	private boolean m_userHasSuperuserPermissions = false;

	//can the task be killed?
	private boolean m_taskCanBeKilled = false;

	//Flag containing whether the current task is long-running or not.
	private boolean m_taskIsLongRunning = false;

	//name of the thread which started the task.
	private String m_threadName;

	//thread which started the task
	private Thread m_thread;

	//task holder - weak reference prevents memory leaks caused by TaskAgentHolder not being garbage collected.
	WeakReference<TaskAgentHolder> m_taskAgentHolder = null;

	//Holds Status of the Cache
	private int m_readCacheSize;
	private int m_maxReadCacheSize;
	private int m_contextHolderCount;

	//position where context holder was created or 0
	private int m_contextCreationLocation = 0;

	//indicating that task termination was requested 
	private boolean m_taskKillIsRequested = false;

	//version information
	static
	{
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ServerTaskAgent.java#6 $");
	}
}
