package com.bridelin.common.api;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.util.XSSLog;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Base class for EDM exceptions.
 *
 * <p>Extends Exception
 *
 * <p><b>Design Goals</b></p>
 * <ul>
 *		<li>Allow Exceptions which can have their own number
 * </ul>
 *
 */
public abstract class BridelinException extends java.lang.Exception 
{
	/**
	 * @see java.lang.Exception
	 */
	public BridelinException()
	{
		// Every constructor registers the exception with ContextImpl, so even one that is never
		// thrown is recorded there.
		m_alreadyLogged = false;
		registerForContextCheck();
	}
	
	/**
	 * @see java.lang.Exception
	 */
	public BridelinException(String s) 
	{
		super(s);
		m_alreadyLogged = false;
		registerForContextCheck();
	}
	
	/**
	 * @see java.lang.Exception
	 */
	public BridelinException(Throwable ex) 
	{
		super(ex);
		// The logged flag comes from the cause, so an SQLException is logged only once down the
		// chain.
		processLogging(ex);
		registerForContextCheck();
	}

	/**
	 * @see java.lang.Exception
	 */
	public BridelinException(String s, Throwable ex)
	{
		super(s,ex);
		processLogging(ex);
		registerForContextCheck();
	}
	
	/**
	 * Allow other classes to mark this exception
	 * @param p_value marker
	 */
	public void setLogged(boolean p_value)
	{
		m_alreadyLogged = p_value;
	}
	
	/**
	 * Method to check whether another Exception (or an Exception somewhere up the 
	 * chain) has already logged this exception
	 * @return marker
	 */
	public boolean getLogged()
	{
		return m_alreadyLogged;
	}

	/**
	 * Returns the stack trace as a String
	 *
	 * @return clean string of stack trace
	 */
	public String getStackTraceAsString() {
		return StringUtil.getExceptionStackTrace(this);
	}
	
	/**
	 * Returns a true if this exception or any exception wrapped by this exception (recursively by the getCause() method)
	 * is an instance of the supplied class
	 *
	 * @param p_exceptionClass the exception class
	 * @return true if this exception is an instace of the supplied class
	 */
	public boolean isWrappedInstanceOf(Class p_exceptionClass) {
		//m_cause can equal "this"
		Set<Throwable> l_causes = new HashSet<Throwable>();
		// A HashSet of causes that were already visited stops a self-referencing or cyclic cause
		// chain from looping forever.
		Throwable l_cause = this;
		do {
			if ( p_exceptionClass.isInstance(l_cause) ) {
				return true;
			}
			l_causes.add(l_cause);
			//iterate to the next potential exception
			l_cause = l_cause.getCause();
		}
		//continue the loop until a cycle is detected or the cause is null
		while ( (l_causes.contains(l_cause) == false) && (l_cause != null) );
		//we cycled back to an already checked object or reached the end w/o finding the match
		return false;
	}	

	/** Returns the ID of this exception in base 36, assigning a new number on first call */
	public String getExceptionID() {
		if ( m_exceptionID == null ) {
			// The ID is made on first call and then cached, so for example counter value 36 gives
			// "10".
			m_exceptionID = BigInteger.valueOf(getExceptionNumber()).toString(36);
		}
		return m_exceptionID;
	}
	
	/** Generates a new exception number */
	private static synchronized long getExceptionNumber() {
		// Synchronized so that concurrent exceptions never share a number, and the counter goes
		// back to 0 after Long overflow.
		m_exceptionCounter++;
		// if the counter overflowed, start over again
		if (m_exceptionCounter<0) {
			m_exceptionCounter = 0;
		}
		return m_exceptionCounter;
	}
	
	/** Registers this exception with ContextImpl */
	private void registerForContextCheck() {
		ContextImpl.registerException(this);
	}
	
	/** This function will log the exception if it's a SQLException 
	 * @param l_ex to be checked and possibly logged */
	private void processLogging(Throwable l_ex) {
		if (l_ex instanceof SQLException) {
			// logging requires the system to be ready
			if (ParameterMaster.isReady()) {
				XSSLog.logException(0, "BridelinException:182", l_ex);
				m_alreadyLogged = true;
			}
		}
		else if ((l_ex instanceof BridelinException) && (((BridelinException)l_ex).getLogged())) {
			m_alreadyLogged = true;
		}
		else {
			m_alreadyLogged = false;
		}
	}
	
	/** Exception globalExceptionCounter to be incremented whenever an exception ID is assigned */
	private static long m_exceptionCounter = 0;
	/** Whether this exception has already been logged */
	private boolean m_alreadyLogged;
	/** Lazily assigned exception ID */
	private String m_exceptionID;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/BridelinException.java#33 $");
	}	
}
