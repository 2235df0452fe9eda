package com.bridelin.common.exec;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;
import com.bridelin.exec.ExecuteException;

import java.io.File;
import java.io.IOException;

/**
 * This is a wrapper class around the Exec class, obtained from the ExecFactory.
 */
public class ExecWrapper {

	//********************************************************************************************************************************
	//***FACTORY METHODS AND ACCESSORS
	//********************************************************************************************************************************

	/**
	 * Creates a new ExecWrapper to be used to actually execute a process
	 * @param p_processSpec The parameters that specify the process to execute
	 */
	public static ExecWrapper create( String[] p_processSpec ) {
		// Every factory method builds the Exec through the shared ExecFactory instance; the
		// constructor is private, so these methods are the only way to obtain a wrapper.
		return new ExecWrapper( ExecFactory.getInstance().getExec( p_processSpec ) );
	}

	/**
	 * Creates a new ExecWrapper to be used to actually execute a process with the given timeout
	 * @param p_processSpec The parameters that specify the process to execute
	 * @param p_timeout The timeout to be used
	 */
	public static ExecWrapper create( String[] p_processSpec, long p_timeout ) {
		// The primitive timeout is boxed because the factory overload takes a Long.
		return new ExecWrapper( ExecFactory.getInstance().getExec( p_processSpec, new Long( p_timeout ) ) );
	}

	/**
	 * Creates a new ExecWrapper to be used to actually execute a process
	 * @param p_processSpec The parameters that specify the process to execute
	 * @param p_env The environment for the process
	 * @param p_workingDir The working directory from which to run the process
	 * @param p_timeout The timeout to be used
	 */
	public static ExecWrapper create( String[] p_processSpec, String[] p_env, String p_workingDir, long p_timeout ) {
		// A null p_workingDir makes the File constructor throw NullPointerException before the
		// factory is reached.
		return new ExecWrapper( ExecFactory.getInstance().getExec( p_processSpec, p_env, new File( p_workingDir ), new Long( p_timeout ) ) );
	}

	public String getStdOut() throws IOException {
		return m_exec.getStdOut();
	}

	public String getStdErr() throws IOException {
		return m_exec.getStdErr();
	}

	public int run() throws ExecuteException {
		// Always calls run with true; callers of this wrapper cannot choose the other mode.
		return m_exec.run( true );
	}

	/**
	 * Reports the exit status of the process, which is only meaningful after run has been called.
	 */
	public int getReturnValue() throws ExecuteException {
		return m_exec.getReturnValue();
	}

	//********************************************************************************************************************************
	//***CONSTRUCTORS AND INITIALIZERS
	//********************************************************************************************************************************
	private ExecWrapper( Exec p_exec ) {
		m_exec = p_exec;
	}

	//=========================================================================
	//=========================================================================
	//========================== INSTANCE VARIABLES ===========================
	//=========================================================================
	//=========================================================================

	private Exec m_exec;


	// Classversion stuff
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/exec/ExecWrapper.java#4 $");
	}


}
