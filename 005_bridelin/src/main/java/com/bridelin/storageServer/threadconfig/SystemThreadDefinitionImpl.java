package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.util.RuntimeProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates creation parameters and details of the set of system threads
 * managed by Bridelin WebFile Server. A single instance is used.
 */
public class SystemThreadDefinitionImpl {
	
	/**
	 * m_singleton is assigned during static initialization; a null here means this was called
	 * before that assignment finished, hence the circular dependency message.
	 */
	public static SystemThreadDefinitionImpl getInstance() {
		if (null == m_singleton) {
			throw new NullPointerException("probable circular dependency");
		}
		return m_singleton;
	}
	
	/**
	 * Returns all thread IDs of configurable system threads
	 * 
	 * @return All thread IDs of configurable System threads.
	 */
	public String[] getConfigurableThreadIDs() {
		// The internal sorted array is returned as is, so a caller that changes it breaks binary
		// search for every later lookup.
		return this.CONFIGURABLE_THREAD_IDS;
	}
	
	/**
	 *  Returns all thread IDs of managed System threads (configurable and
	 *  non-configurable)
	 *  
	 *  @return All thread IDs of controlled System threads (configurable and non-configurable)
	 */
	public String[] getManagedThreadIDs() {
		// The internal sorted array is returned as is; changing it breaks isThreadManaged.
		return this.MANAGED_THREAD_IDS;
	}
	

	/**
	 *  Determines whether a system thread can be configured on server groups
	 *  
	 *	@return <code>true</code> if the thread is configurable by administrator,
	 *          <code>false</code> otherwise
	 *  @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 */
	public boolean isThreadConfigurable( String p_logicalThreadId ) {
		// binarySearch needs the sorted array the constructor sets up; a null id makes the String
		// comparison throw.
		return Arrays.binarySearch(getConfigurableThreadIDs(), p_logicalThreadId) >= 0;
	}
	
	/**
	 *  Determines whether a system thread is part of the physical Docstore (file repository) maintenance.
	 *  
	 *  @param p_logicalThreadId the thread id whose configuration to test
	 *  @return <code>true</code> if the thread is used for docstore maintenance
	 *  @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 */
	public boolean isDocstoreThread( String p_logicalThreadId ) {
		// Only the trash pruner and the directory size manager count as docstore threads.
		if( p_logicalThreadId.equals(THREAD_TRASH_PRUNER) ||
				p_logicalThreadId.equals(THREAD_DIR_SIZE_MGR)) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the minimum number of running threads per server group;
	 * this value must be honored when configuring new processes on a
	 * server group for the specified system thread.
	 * 
	 * @param p_logicalThreadId the thread id for which to obtain the minimum number of 
	 *                     instances per server
	 * @return the minimum number of threads per server or <code>0</code> if no minimum exists
	 * @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 */
	public int getMinimumRunningThreadsPerServer( String p_logicalThreadId ) {
		// Unmanaged ids give 0 instead of a map lookup, so an unknown id never throws here.
		if( this.isThreadManaged(p_logicalThreadId) ) {
			return this.m_constraints.get(p_logicalThreadId)[CONSTRAINT_MIN_PER_SERVER_POSITION];
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the default number of threads per server to start
	 * a process pool with.
	 * 
	 * @param p_logicalThreadId the thread id for which to obtain the default number of 
	 *                          instances per server
	 * @return the default number of threads per server or <code>0</code> if no default exists
	 * @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 */
	public int getDefaultCountPerServer( String p_logicalThreadId ) {
		// Unmanaged ids give 0; for example T_WORKFLOW_EXECUTOR gives 5 and T_CONTENT_PARSER gives
		// 2.
		if( this.isThreadManaged(p_logicalThreadId) ) {
			return this.m_constraints.get(p_logicalThreadId)[CONSTRAINT_DEFAULT_POSITION];
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Returns the maximum number of running threads per server group;
	 * this value must be honored when configuring new processes on a
	 * server group for the specified system thread.
	 * 
	 * @param p_logicalThreadId the thread id for which to obtain the maximum number of 
	 *                     instances per server
	 * @return the maximum number of threads per server or <code>0</code> if no maximum exists
	 * @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 */
	public int getMaximumRunningThreadsPerServer( String p_logicalThreadId ) {
		// Unmanaged ids give 0; for example T_WORKFLOW_EXECUTOR allows 50 per server group.
		if( this.isThreadManaged(p_logicalThreadId) ) {
			return this.m_constraints.get(p_logicalThreadId)[CONSTRAINT_MAX_PER_SERVER_POSITION];
		} else {
			return 0;
		}
	}
	
	/**
	 * Determines the system thread's default interval to wait until executing its next run;
	 * This property is used to set the default update interval for newly created server groups' 
	 * threads. A value of <code>NO_RUN_INTERVAL</code> means no interval is defined.
	 * 
	 * @param p_logicalThreadId the thread id for which to obtain the default worker run interval
	 * @return the system thread's default interval to wait until executing its next run    
	 * @throws NullPointerException when parameter <code>p_logicalThreadId</code> is null
	 *         or has no run interval
	 */
	public long getDefaultThreadRunInterval( String p_logicalThreadId ) {
		// Unboxing throws NullPointerException for any id with no interval entry;
		// T_WORKFLOW_EXECUTOR returns NO_RUN_INTERVAL instead.
		return this.m_threadRunIntervals.get(p_logicalThreadId).longValue();
	}
	
	/**
	 * Only four thread ids have name keys plus the three docstore and checker threads; ids without
	 * a key pass null to getString.
	 */
	public String getTranslatedThreadName( String p_logicalThreadId, String p_languageCode ) {
		MessageBundle l_msgBundle = MessageBundleFactory.getPreferredMessageBundle( 
				"com.bridelin.storageServer.messages.Common", p_languageCode);
		return l_msgBundle.getString(m_bundleThreadNames.get(p_logicalThreadId));
	}
	
	/**
	 * Only the notification deliverer, workflow executor, workflow deleter and content parser have
	 * description keys.
	 */
	public String getTranslatedThreadDescription( String p_logicalThreadId, String p_languageCode ) {
		MessageBundle l_msgBundle = MessageBundleFactory.getPreferredMessageBundle( 
				"com.bridelin.storageServer.messages.Common", p_languageCode);
		return l_msgBundle.getString(m_bundleThreadDescriptions.get(p_logicalThreadId));
	}
	
	/**
	 * Hint keys exist only for the four configurable threads.
	 */
	public String getTranslatedThreadHint( String p_logicalThreadId, String p_languageCode ) {
		MessageBundle l_msgBundle = MessageBundleFactory.getPreferredMessageBundle( 
				"com.bridelin.storageServer.messages.Common", p_languageCode);
		return l_msgBundle.getString(m_bundleThreadHints.get(p_logicalThreadId));
	}
	
	/**
	 *  Determines whether system thread is managed by the thread configuration APIs (both
	 *  configurable and non-configurable)
	 *  
	 *  @param p_logicalThreadId    the thread id to check
	 *  @return <code>true</code> if the system thread is managed by this class and 
	 *          <code>false</code> otherwise
	 */
	public boolean isThreadManaged( String p_logicalThreadId ) {
		// Relies on MANAGED_THREAD_IDS being sorted by the constructor.
		return Arrays.binarySearch(getManagedThreadIDs(), p_logicalThreadId) >= 0;
	}
	
	/** 
	 * Determines whether a thread has to run at least once per installation.
	 *   
	 * @param p_logicalThreadId    the thread id to check
	 * @return <code>true</code> if the thread must run at least once per installation
	 */
	public boolean mustRunInInstallationAtLeastOnce(String p_logicalThreadId) {
		// Unlike the other getters, this does not check isThreadManaged, so an unknown id leads to
		// a NullPointerException on array access.
		final int l_perInstallMin = 
			this.m_constraints.get(p_logicalThreadId)[CONSTRAINT_MIN_PER_INSTALLATION_POSITION];
		return ((l_perInstallMin >= 1) ? true : false);
	}
	
	/* Thread IDs */
	public static final String THREAD_NOTIFICATION_DELIVERER = "T_NOTIFICATION_DELIVERER";
	public static final String THREAD_WORKFLOW_DELETER       = "T_WORKFLOW_DELETER";
	public static final String THREAD_WORKFLOW_EXECUTOR      = "T_WORKFLOW_EXECUTOR";
	public static final String THREAD_TRASH_PRUNER           = "T_TRASH_PRUNER";
	public static final String THREAD_DIR_SIZE_MGR           = "T_DIRSIZE_MGR";
	public static final String THREAD_SESS_TIMEOUT           = "T_SESS_TIMEOUT";
	/**
	 * THREAD_RECOVERY_MGR is in neither ID array below, so isThreadManaged returns false for it
	 * and it has no constraints or interval.
	 */
	public static final String THREAD_RECOVERY_MGR           = "T_RECOVERY_MGR";
	public static final String THREAD_SYSTEM_CHECKER         = "T_SYS_CHECKER";
	public static final String THREAD_CONTENT_PARSER         = "T_CONTENT_PARSER";
	public static final String THREAD_INDEX_MAINTAINER       = "T_INDEX_MAINT";
   
	/**
	 * Negative, so it cannot be confused with a real millisecond interval.
	 */
	public static final long NO_RUN_INTERVAL = -1L;       
	
	private static final String[] CONFIGURABLE_THREAD_IDS = new String[] {
		THREAD_NOTIFICATION_DELIVERER,
		THREAD_WORKFLOW_DELETER,
		THREAD_WORKFLOW_EXECUTOR,
		THREAD_CONTENT_PARSER
	};
	
	private static final String[] NON_CONFIGURABLE_THREAD_IDS = new String[] {
			THREAD_DIR_SIZE_MGR,
			THREAD_TRASH_PRUNER,
			THREAD_SESS_TIMEOUT,
			THREAD_SYSTEM_CHECKER,
			THREAD_INDEX_MAINTAINER
	};
	
	//concatenates the above two arrays
	private static final String[] MANAGED_THREAD_IDS = 
		new String[CONFIGURABLE_THREAD_IDS.length+NON_CONFIGURABLE_THREAD_IDS.length];
	
	// positions within the constraints arrays
	private static final int CONSTRAINT_DEFAULT_POSITION = 0; 
	private static final int CONSTRAINT_MIN_PER_SERVER_POSITION = 1; 
	private static final int CONSTRAINT_MAX_PER_SERVER_POSITION = 2;
	private static final int CONSTRAINT_MIN_PER_INSTALLATION_POSITION = 3;
	
	//Thread configuration thresholds
	//	default thread count
	//	minimum threads strictly required by server group
	//	maximum number of threads allowed by server group	
	//	flag: run at least once per installation
	private static final int[] THREAD_NOTIFICATION_DELIVERER_COUNT = {1, 0, 1, 1};
	/**
	 * Reading by position: the workflow executor starts with 5, needs 0 per server group, allows
	 * up to 50, and must run once per installation.
	 */
	private static final int[] THREAD_WORKFLOW_EXECUTOR_COUNT      = {5, 0, 50, 1};
	private static final int[] THREAD_WORKFLOW_DELETER_COUNT 	   = {1, 0, 1, 1};
	private static final int[] THREAD_DIR_SIZE_MGR_COUNT 		   = {1, 1, 1, 1};
	private static final int[] THREAD_TRASH_PRUNER_COUNT 		   = {1, 1, 1, 1};
	/**
	 * The session timeout needs exactly one thread per server group but no run per installation,
	 * since its last flag is 0.
	 */
	private static final int[] THREAD_SESSION_TIMEOUT_COUNT		   = {1, 1, 1, 0};
	private static final int[] THREAD_SYSTEM_CHECKER_COUNT		   = {1, 0, 1, 0};
	/**
	 * The content parser starts with 2, allows up to 20, and is not required per installation.
	 */
	private static final int[] THREAD_CONTENT_PARSER_COUNT 		   = {2, 0, 20, 0};
	private static final int[] THREAD_INDEX_MAINTAINER_COUNT       = {1, 0, 1, 0};
	
	
	// Handle to the singleton instance
	private static SystemThreadDefinitionImpl m_singleton = new SystemThreadDefinitionImpl();

	// Mapping of thread ids to threadcount constraints
	private Map<String, int[]> m_constraints = new HashMap<String, int[]>();
	
	// Mapping of thread ids to name labels
	private Map<String, String> m_bundleThreadNames = new HashMap<String, String>(); 
	private Map<String, String> m_bundleThreadDescriptions = new HashMap<String, String>(); 
	private Map<String, String> m_bundleThreadHints = new HashMap<String, String>();
	
	/** 
	 * Mapping of thread ids to system thread's default interval to wait 
	 * until executing its next run.
	 */
	private Map<String, Long> m_threadRunIntervals = new HashMap<String, Long>();
	
	// disables default construction through access modifier
	private SystemThreadDefinitionImpl() {
		// concatenate thread arrays
		System.arraycopy(CONFIGURABLE_THREAD_IDS, 0, MANAGED_THREAD_IDS, 0, CONFIGURABLE_THREAD_IDS.length);
		// Copying happens before sorting, so MANAGED_THREAD_IDS is filled in declaration order and
		// then sorted on its own below.
		System.arraycopy(NON_CONFIGURABLE_THREAD_IDS, 0, MANAGED_THREAD_IDS, CONFIGURABLE_THREAD_IDS.length, NON_CONFIGURABLE_THREAD_IDS.length);
		//sort all arrays for binary search
		Arrays.sort(CONFIGURABLE_THREAD_IDS);
		Arrays.sort(NON_CONFIGURABLE_THREAD_IDS);
		// All three arrays must stay sorted for the binarySearch calls; adding an id means adding
		// it to one of the source arrays and to m_constraints.
		Arrays.sort(MANAGED_THREAD_IDS);
		// Initialize hard-coded mappings 
		m_constraints.put(THREAD_NOTIFICATION_DELIVERER, THREAD_NOTIFICATION_DELIVERER_COUNT);
		m_constraints.put(THREAD_WORKFLOW_DELETER,   	 THREAD_WORKFLOW_DELETER_COUNT);
		m_constraints.put(THREAD_WORKFLOW_EXECUTOR,  	 THREAD_WORKFLOW_EXECUTOR_COUNT);
		m_constraints.put(THREAD_DIR_SIZE_MGR,		     THREAD_DIR_SIZE_MGR_COUNT);
		m_constraints.put(THREAD_TRASH_PRUNER,		     THREAD_TRASH_PRUNER_COUNT);
		m_constraints.put(THREAD_SESS_TIMEOUT,			 THREAD_SESSION_TIMEOUT_COUNT); 
		m_constraints.put(THREAD_SYSTEM_CHECKER,		 THREAD_SYSTEM_CHECKER_COUNT);
		m_constraints.put(THREAD_CONTENT_PARSER,		 THREAD_CONTENT_PARSER_COUNT);
		m_constraints.put(THREAD_INDEX_MAINTAINER,     THREAD_INDEX_MAINTAINER_COUNT);
		
		// initialize name label map:
		// keys are thread ids, values are resource messages keys from 
		// com.bridelin.storageServer.messages.Common
		m_bundleThreadNames.put(THREAD_NOTIFICATION_DELIVERER, "XM_THREAD_NOTIFICATION_DELIVERER_NAME");
		m_bundleThreadNames.put(THREAD_WORKFLOW_EXECUTOR, "XM_THREAD_WORKFLOW_EXECUTOR_NAME");
		m_bundleThreadNames.put(THREAD_WORKFLOW_DELETER, "XM_THREAD_WORKFLOW_DELETER_NAME");
		m_bundleThreadNames.put(THREAD_DIR_SIZE_MGR, "XM_THREAD_DIR_SIZE_MGR_NAME");
		m_bundleThreadNames.put(THREAD_TRASH_PRUNER, "XM_THREAD_TRASH_PRUNER_NAME");
		m_bundleThreadNames.put(THREAD_SYSTEM_CHECKER, "XM_THREAD_SYSTEM_CHECKER_NAME");
		m_bundleThreadNames.put(THREAD_CONTENT_PARSER, "XM_THREAD_CONTENT_PARSER_NAME");
		// initialize description label map:
		// keys are thread ids, values are resource messages keys from 
		// com.bridelin.storageServer.messages.Common
		m_bundleThreadDescriptions.put(THREAD_NOTIFICATION_DELIVERER, "XM_THREAD_NOTIFICATION_DELIVERER_DESCRIPTION");
		m_bundleThreadDescriptions.put(THREAD_WORKFLOW_EXECUTOR, "XM_THREAD_WORKFLOW_EXECUTOR_DESCRIPTION");
		m_bundleThreadDescriptions.put(THREAD_WORKFLOW_DELETER, "XM_THREAD_WORKFLOW_DELETER_DESCRIPTION");
		m_bundleThreadDescriptions.put(THREAD_CONTENT_PARSER, "XM_THREAD_CONTENT_PARSER_DESCRIPTION");
		// initialize thread hint label map:
		// keys are thread ids, values are resource message
		m_bundleThreadHints.put(THREAD_NOTIFICATION_DELIVERER, "XM_THREAD_NOTIFICATION_DELIVERER_HINT");
		m_bundleThreadHints.put(THREAD_WORKFLOW_EXECUTOR, "XM_THREAD_WORKFLOW_EXECUTOR_HINT");
		m_bundleThreadHints.put(THREAD_WORKFLOW_DELETER, "XM_THREAD_WORKFLOW_DELETER_HINT");
		m_bundleThreadHints.put(THREAD_CONTENT_PARSER, "XM_THREAD_CONTENT_PARSER_HINT");
		// initialize time interval map for threads:
		// time is specified in milliseconds
	
		// @special: notification deliverer; duration of 120000ms = 2 min
		// @special: trash pruner delay duration; 86400000ms = 24 h
		// @special: dir size manager interval is set as property (default 5000ms)
		// @special: session timeout; duration of 120000ms = 2 min 
		// @special: content parser run interval in milliseconds = 60 sec.
		m_threadRunIntervals.put(THREAD_NOTIFICATION_DELIVERER, 120000L);
		m_threadRunIntervals.put(THREAD_WORKFLOW_DELETER, 86400000L);
		m_threadRunIntervals.put(THREAD_WORKFLOW_EXECUTOR, NO_RUN_INTERVAL);
		m_threadRunIntervals.put(THREAD_TRASH_PRUNER, 86400000L);
		// Only the directory size manager interval can be overridden by a runtime property;
		// without it the value is 5000 ms.
		m_threadRunIntervals.put(THREAD_DIR_SIZE_MGR, RuntimeProperties.getInstance().getLongValue("SystemThreadDefinitionImpl.threadDirSizeMgr",5000L));
		m_threadRunIntervals.put(THREAD_SESS_TIMEOUT, 120000L);
		m_threadRunIntervals.put(THREAD_SYSTEM_CHECKER, 86400000L);
		m_threadRunIntervals.put(THREAD_CONTENT_PARSER, 60000L);
		// 3600000 ms is one hour for the index maintainer.
		m_threadRunIntervals.put(THREAD_INDEX_MAINTAINER, 3600000L);
	}
	
	//version tracking
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/SystemThreadDefinitionImpl.java#13 $");
    }

}
