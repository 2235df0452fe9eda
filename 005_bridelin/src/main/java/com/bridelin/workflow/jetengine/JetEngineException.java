package com.bridelin.workflow.jetengine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.util.DeadlockLogger;
import com.bridelin.workflow.util.WorkflowUtils;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
* An exception thrown by the JET implementation.
*
*/
public class JetEngineException extends WorkflowException
{
    // CVS version id: "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/JetEngineException.java#10 $"
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/JetEngineException.java#10 $"); }

	private String m_workflowId =  null;
	private boolean m_logAuto = false;

	/**
	* Constructor.
	*
	* @param p_message	The detail message.
	*/
	public JetEngineException(String p_message)
	{
		super(p_message);
		// Set before the check so shouldBeAutomaticallyLogged sees true here; subclasses can still
		// return false by overriding it.
		m_logAuto = true;

		if(shouldBeAutomaticallyLogged())
			WorkflowUtils.logWorkflowException(this, Thread.currentThread().getName());
	}

	/**
	* Constructor.
	*
	*/
	public JetEngineException(String p_message, String p_workflowId)
	{
		super(p_message);
		m_workflowId = p_workflowId;
		m_logAuto = true;
		if(shouldBeAutomaticallyLogged())
		{
			WorkflowUtils.logWorkflowException(this, Thread.currentThread().getName());
		}
	}

	/**
	* Converts <code>BridelinException</code> to <code>JetEngineException</code> and sets an
	* underlying workflow id to <code>null</code>.
	* If <code>p_e</code> is already <code>JetEngineException</code>
	* then it is thrown as it is, without wrapping into another <code>JetEngineException</code>.
	*
	* @param p_e	The BridelinException that caused this exception.
	*/
	public JetEngineException(BridelinException p_e) throws JetEngineException
	{
			this(p_e, null);
	}

	/**
	* Convertes <code>BridelinException</code> to <code>JetEngineException</code> and sets an
	* underlying workflow id.
	*
	* If <code>p_e</code> is already <code>JetEngineException</code>
	* then it is thrown as it is, without wrapping into another <code>JetEngineException</code>.
	*
	* @param p_e			The BridelinException that caused this exception.
	* @param p_workflowId	The id of the workflow causing the exception.
	*/

	public JetEngineException(BridelinException p_e, String p_workflowId) throws JetEngineException
	{
		// The superclass is built before the type check, so a JetEngineException passed in is
		// rethrown as is and this new object is discarded.
		super(p_e);

		m_workflowId = p_workflowId;
		if(p_e instanceof JetEngineException)
			throw (JetEngineException)p_e;

		// Without an explicit id, the id is inherited from the cause; an explicit id always wins.
		if (p_workflowId == null)
			copyCausingId(p_e);
		m_logAuto = true;
		// Skips logging when the cause was already logged, avoiding a second entry for one
		// failure.
		if(shouldBeAutomaticallyLogged() && ! p_e.getLogged())
		{
			WorkflowUtils.logWorkflowException(this, Thread.currentThread().getName());
		}
	}

	/**
	* Converts <code>SQLException</code> to <code>JetEngineException</code>. If <code>SQLException</code>
	* was thrown by JDBC due to a deadlock condition in the RDBMS it will be thrown as <code>DeadlockJetEngineException</code>
	* (via its constructor).
	*
	* @param p_e	The cause of the exception.
	* @exception DeadlockJetEngineException	If the cause of the JetEngineException was a deadlock
	*											reported by the database server.
	*/
	public JetEngineException(SQLException p_e) throws DeadlockJetEngineException
	{
		super(p_e);
		// An SQLException is never a JetEngineException, so this copy has no effect for this
		// constructor.
		copyCausingId(p_e);

		// The subclass test stops recursion, since DeadlockJetEngineException calls this
		// constructor with the same deadlock SQLException.
		if (!(this instanceof DeadlockJetEngineException))
			checkForDeadlock(p_e);

		m_logAuto = true;

		if(shouldBeAutomaticallyLogged())
		{
			WorkflowUtils.logWorkflowException(this, Thread.currentThread().getName());
		}
	}

	/**
	* Converts <code>SQLException</code> to <code>JetEngineException</code>, sets an underlying workflow id.
	* If <code>SQLException</code> was thrown by JDBC due to a deadlock condition in the RDBMS it will be
	* thrown as <code>DeadlockJetEngineException</code> (via its constructor).
	*
	* @param p_e			The cause of the exception.
	* @param p_workflowId	The id of the workflow causing the exception.
	* @exception DeadlockJetEngineException	If the cause of the JetEngineException was a deadlock
	*											reported by the database server.
	*/
	public JetEngineException(SQLException p_e, String p_workflowId) throws DeadlockJetEngineException
	{
		super(p_e);
		m_workflowId = p_workflowId;
		// If a deadlock is detected the constructor throws instead, and the caller gets the
		// DeadlockJetEngineException carrying this workflow id.
		if (!(this instanceof DeadlockJetEngineException))
			checkForDeadlock(p_e);
		m_logAuto = true;

		if(shouldBeAutomaticallyLogged())
		{
			WorkflowUtils.logWorkflowException(this, Thread.currentThread().getName());
		}
	}

	public void setCausingWorkflowId(String p_workflowId)
	{
		m_workflowId = p_workflowId;
	}

	public String getCausingWorkflowId()
	{
		return m_workflowId;
	}

	public String getMessage()
	{
		// Blank ids are left out, so the suffix appears only when an id is set, e.g. "msg (WFID:
		// W17)".
		if (StringUtils.isNotBlank(getCausingWorkflowId()))
			return super.getMessage() + " (WFID: "+getCausingWorkflowId()+")";
		else
			return super.getMessage();
	}

	//Override for automatic exception logging.
	protected boolean shouldBeAutomaticallyLogged()
	{
		return(m_logAuto);
	}

	//Copy the causing workflow id from one exception to another.
	private void copyCausingId(Throwable e)
	{
		if(e instanceof JetEngineException)
		{
			this.setCausingWorkflowId(((JetEngineException) e).getCausingWorkflowId());
		}
	}


	//Throw a DeadlockJetEngineException if the database reported a deadlock.
	private void checkForDeadlock(SQLException p_e) throws DeadlockJetEngineException
	{
		if(DeadlockLogger.deadlockDetected(p_e))
		{
			if (XSSLog.m_bWorkflowTrace && ! XSSLog.m_bInfo)
				XSSLog.log(51, "checkForDeadlock "+Thread.currentThread().getName(),
									"Deadlock detected by the database");
			// Passes the id on so the deadlock exception reports the same workflow.
			if (m_workflowId != null)
				throw new DeadlockJetEngineException(p_e, m_workflowId);
			else
				throw new DeadlockJetEngineException(p_e);
		}
	}
}
