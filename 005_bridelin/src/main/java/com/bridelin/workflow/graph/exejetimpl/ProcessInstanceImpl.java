package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.jetengine.instances.ProcessBase;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.jetengine.instances.Workflow;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Thin adapter that forwards calls to the wrapped engine Workflow.
 */
public class ProcessInstanceImpl implements ProcessInstance
{
	private VariableContextInstanceImpl m_vars = null;
	
	private Workflow m_workflow;
	
	public ProcessInstanceImpl(Workflow p_workflow) throws WorkflowException 
	{
		m_workflow = p_workflow;		
	}
	
	/**
	 * Aborts this process instance, unless it has already ended.
	*/
	public void end() throws WorkflowException 
	{
	    // Ending an instance that is already aborted or completed does nothing, so end() can be
	    // called more than once.
	    if (!hasEnded()) 
		{
            m_workflow.abort();
	    }	    
	}

	/**
	 * Find task instances with status RUNNING, which are alredy part of this process instance 
	*/
	public TaskInstance[] findTasks() throws WorkflowException
	{
		Task[] l_tasks = m_workflow.getTasks();
		ArrayList<TaskInstance> l_insts = new ArrayList<TaskInstance>();
		for (int i=0;i<l_tasks.length;i++)
		{
			// Only RUNNING tasks are returned; tasks that have not started or have finished are
			// left out.
			if (l_tasks[i].getStatus().equals(ProcessBase.Status.RUNNING))
			{
				l_insts.add(new TaskInstanceImpl(l_tasks[i]));				
			}
		}
		return l_insts.toArray(new TaskInstance[l_insts.size()]);
	}
    
    /**
     * Find all task instances, which are or where already part of this process instance
     */
    public TaskInstance[] findAllTasks() throws WorkflowException
    {
        Task[] l_tasks = m_workflow.getTasks();
        ArrayList<TaskInstance> l_insts = new ArrayList<TaskInstance>();
        for (int i=0;i<l_tasks.length;i++)
        {
            // Tasks are included if they are running, completed or aborted, so tasks that have not
            // started are still excluded.
            if (l_tasks[i].getStatus().equals(ProcessBase.Status.RUNNING) 
             || l_tasks[i].getStatus().equals(ProcessBase.Status.COMPLETED)
             || l_tasks[i].getStatus().equals(ProcessBase.Status.ABORTED))
            {
                l_insts.add(new TaskInstanceImpl(l_tasks[i]));              
            }
        }
        return l_insts.toArray(new TaskInstance[l_insts.size()]);
    }

	/**
	 * Return the technical unique identifier of this process instance 
	*/
	public String getId() throws WorkflowException 
	{
		return m_workflow.getInstanceId();
	}

	/**
	 * Query the definition of this process instance. 
	*/
	public ProcessDefinition getProcessDefinition() throws WorkflowException 
	{
		return m_workflow.getProcessDefinition();
	}

	/**
	 * Get the variable context that belongs to this process instance 
	*/
	public VariableContextInstance getVariableContext() 
	{
		// Created lazily on first use and cached; the workflow serves as both arguments of the
		// context.
		if (m_vars == null)
		{
			m_vars = new VariableContextInstanceImpl( m_workflow, m_workflow);
		}
		return m_vars;
	}

	/**
	 * Returns true, if this process instance has ended. 
	*/
	public boolean hasEnded() throws WorkflowException
	{
		// Ended means aborted or completed; status is read from the workflow on each call.
		return (m_workflow.getStatus() == ProcessBase.Status.ABORTED || m_workflow.getStatus() == ProcessBase.Status.COMPLETED);
	}

	/**
	 * Returns true, if this process instance has not been started yet. 
	*/
	public boolean isBeforeStart() throws WorkflowException
	{
		return (m_workflow.getStatus() == ProcessBase.Status.NOT_STARTED);
	}

	/**
	 * Starts this process instance. 
	*/
	public void start() throws WorkflowException 
	{
		m_workflow.start();
	}
	

	/** 
	 * Returns the time when this process instance was started
	*/
	public Date getStartTime()
				   throws WorkflowException 
	{
	    return m_workflow.getStartTimestamp();
	}

	/**
	 * Returns the time when this process instance was ended
	*/
	public Date getEndTime()
		throws WorkflowException 
	{
	    return m_workflow.getEndTimestamp();
	}

	/**
	 * Returns the (security) Context of this process instance.
	*/
	@Override
	public Context getContext() throws WorkflowException 
	{
		return m_workflow.getContext();
	}
    
    /**
     * deletes the process instance via {@link Workflow#delete()}
     */
    public void delete()
    throws WorkflowException
    {
        m_workflow.delete();
        // After delete() the reference is cleared, so any later call on this object throws a
        // NullPointerException; the cached variable context is kept.
        m_workflow = null;
    }
	/** locks the underlying workflow */
	public void lockProcess() throws WorkflowException {
		m_workflow.lock();
	}
	/** see {@link Workflow#setPersistent(boolean)} */
	public void setPersistent(boolean p_persistent) throws WorkflowException {
		m_workflow.setPersistent( p_persistent );
	}
	/** see {@link Workflow#setTechnicalInstance(boolean)} */
	public void setTechnicalInstance(boolean p_value) {
		m_workflow.setTechnicalInstance(p_value);		
	}
    /** see {@link Workflow#setFileRetentionTime(java.sql.Timestamp)} */
    public void setFileRetentionTime( java.sql.Timestamp p_retentionTime ) throws WorkflowException {
        m_workflow.setFileRetentionTime(p_retentionTime);
    }
    /** see {@link Workflow#getFileRetentionTime()} */
    public java.sql.Timestamp getFileRetentionTime() throws WorkflowException {
        return m_workflow.getFileRetentionTime();
    }
	/** refreshes this Instance */
	public void refreshInstance( boolean p_withLock ) throws WorkflowException
	{
		m_workflow.refreshInstance( p_withLock );
	}
	
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/ProcessInstanceImpl.java#12 $"); }
}
