package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Exception to be raised when invalid configurations are used for
 * system threads.
 * <p>
 * Specific details about the violated constraints can be obtained
 * by retrieving the exception's state through <code>getViolatingThreads</code>,
 * <code>getViolatingServerGroups</code>, and <code>getViolationCodes</code>.
 */
public class ThreadConfigConstraintViolatedException extends BridelinException {
	
	/**
	 * The three arrays are stored as given, not copied; the constructor does not check that they
	 * are parallel or the same length.
	 */
	public ThreadConfigConstraintViolatedException(String[] p_violatingThreads, 
			String[] p_violatingServerGroups, Integer[] p_violations) {
		m_violatingThreads = p_violatingThreads;
		m_violatingServerGroups = p_violatingServerGroups;
		m_violations = p_violations;
	}	
	
	/**
	 * Obtains all threads whose configuration has been violated
	 * @return all threads which violate threading constraints 
	 * (note that the offender might be part of a group of threads
	 * that violates constraints as a whole)
	 */
	public String[] getViolatingThreads() {
		// Returns the stored array itself, which may be null if null was passed in.
		return this.m_violatingThreads;
	}
	
	/**
	 * Obtains all server groups whose configuration has been violated
	 * @return all server groups which violate threading constraints 
	 * (note that the offender might be part of a group of threads
	 * that violates constraints as a whole)
	 */
	public String[] getViolatingServerGroups() {
		return this.m_violatingServerGroups;
	}
	
	/**
	 * Obtains codes identifying the constraints that have been 
	 * violated. See <code>VIOLATION_</code> constants for a more
	 * detailed description of possible violations.
	 * @return codes identifying violated constraints
	 */
	public Integer[] getViolationCodes() {
		// Codes match the THREAD_COUNT_OK and VIOLATION_ constants below, values 0 to 4.
		return this.m_violations;
	}
	
	/**
	 * The thread count satisfies the constraints
	 */
	public static final int THREAD_COUNT_OK = 0;
	/**
	 * There are more threads allowed within a server group than configured
	 */
	public static final int VIOLATION_TOO_MANY_THREADS_PER_SERVERGROUP = 1;
	/**
	 * There are not enough threads allowed within a server group
	 */
	public static final int VIOLATION_TOO_FEW_THREADS_PER_SERVERGROUP = 2;
	/**
	 * there are more threads allowed per installation than configured
	 */
	public static final int VIOLATION_TOO_MANY_THREADS_PER_INSTALLATION = 3;
	/**
	 * there are less threads allowed per installation than required 
	 */
	public static final int VIOLATION_TOO_FEW_THREADS_PER_INSTALLATION = 4;
	
	// members
	private String[] m_violatingThreads = null;
    /**
     * These stay null only until the constructor assigns them, and that assignment always happens.
     */
    private String[] m_violatingServerGroups = null;
	private Integer[] m_violations = null;
	
	/**
	 * Version tracking information
	 */
	static {
        // Registers this class's version string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/ThreadConfigConstraintViolatedException.java#4 $");
    }
}
