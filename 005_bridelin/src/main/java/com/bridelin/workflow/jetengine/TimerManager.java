package com.bridelin.workflow.jetengine;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.jetengine.instances.ExecutionPointer;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.jetengine.instances.Timer;
import com.bridelin.workflow.jetengine.instances.WorkflowExecutionInstance;
import com.bridelin.workflow.jetengine.sql.TimerManagerSql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
* Timer manager class. 
*
*/
public class TimerManager 
{
    // CVS version id: "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/TimerManager.java#8 $"
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/TimerManager.java#8 $"); }

	// the size of the group of timers selected from database for random selection
	private static final int TIMER_SELECTION_GROUP_SIZE = 5;
	
	/**
	* Creates an instance of a timer and puts it into the database.
	*
	* @param p_taskId			the id of the task to which the timer belongs
	* @param p_flowId			the id of the workflow to which the timer belongs
	* @param p_timerName		the name of the timer, as in process definition
	* @param p_triggerTime		the time at which the timer should trigger
	* @param p_definitionId		The id of the process definition in which this timer is used.
	* @param p_context			the context the timer operates in
	* @return the id of the created timer
	*/
	public static String createTimer(String p_taskId,
									 String p_flowId,
									 String p_timerName,
									 Timestamp p_triggerTime,
									 String p_definitionId,
									 Context p_context) throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
		// Fails before any database work if p_flowId is UNKNOWN_WORKFLOW_ID, because timers must
		// belong to a workflow.
		String l_id = IdGenerator.getUniqueId(IdGenerator.IdType.TIMER_ID, p_flowId);

		try
		{
			l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			TimerManagerSql l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
			l_sqlClass.createTimer(l_dbcon, l_id, p_taskId, p_flowId, p_timerName, p_triggerTime, p_definitionId);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException(l_ex, p_flowId);
		}
		return l_id;
	}

	/**
	* Discard all timers associated with a task id.
	*
	* @param p_taskId	The id of the task for which timers were associated.
	* @param p_context	The context this method will with.
	* @exception JetEngineException	If this method fails.
	*/
	public static void discardAllTimersOfTask(String p_taskId,
											  Context p_context) throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
	
		try
		{
			l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			TimerManagerSql l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
			l_sqlClass.deleteAllTimersOfTask(l_dbcon, p_taskId);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException(l_ex);
		}
	}
	
	/**
	* Discard all timers associated with a workflow id.
	*
	* @param p_workflowId	The id of the workflow for which timers were associated.
	* @param p_context		The context this method will work with.
	* @exception JetEngineException	If this method fails.
	*/
	public static void discardAllTimersOfWorkflow(String p_workflowId,
										          Context p_context) throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
	
		try
		{
			l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			TimerManagerSql l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
			l_sqlClass.deleteAllTimersOfWorkflow(l_dbcon, p_workflowId);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException(l_ex, p_workflowId);
		}
	}
	
	
	/**
	* Removes/deletes a timer instance from the system.
	*
	* @param p_timerId	The id of the timer to be removed
	* @param p_context 	The context this method will work with.
	* @exception JetEngineException	If this method fails.
	*/
	public static void removeTimer(String p_timerId, 
								   Context p_context) throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
	
		try
		{
			l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			TimerManagerSql l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
			l_sqlClass.deleteTimer(l_dbcon, p_timerId);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException(l_ex);
		}	
	}
	
	/**
	* Checks if timers exist for the given workflow.
	*
	* @param p_workflowId	the workflow to check
	* @param p_context		the context the workflow operates in
	* @exception JetEngineException	If this method fails.
	*/
	public static boolean timersExistForWorkflow(String p_workflowId,
												 Context p_context) throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
	
		try
		{
			l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			TimerManagerSql l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
			return l_sqlClass.timersExistForWorkflow(l_dbcon, p_workflowId);
		}
		catch (BridelinException l_ex)
		{
			throw new JetEngineException(l_ex, p_workflowId);
		}
	}
	
	/**
	* Identifies the timer instance that needs to be triggered.
	*
	* @param p_definitionIds	The ids of the process defintion(s)representing 
	*							the workflows for which timers have priority. 
	* @param p_context			The context this method will with.
	* @return the selected timer, or null if there is no timer to trigger
	* @exception JetEngineException	If this method fails.
	*/
	public static Timer selectTimer(List<String> p_definitionIds, Context p_context)
	                                throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;		
		List<Timer> l_timers = new ArrayList<Timer> ();
		// One timestamp is used for both queries so both apply the same expiry cutoff.
		long l_currtimeMillis = System.currentTimeMillis();
		Timer l_timerResult = null;
		TimerManagerSql l_sqlClass = null;
		int l_counter;
		Timer l_timer; 
		
		try {
			try 
			{
				l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
				l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());
				
				// An empty list skips the definition-specific query and goes straight to all
				// expired timers.
				if (p_definitionIds.size() > 0) 
				{
					// Generates and executes query for timers belonging to workflows
					// represented by the given process definitions.
					l_rset = l_sqlClass.findExpiredTimersForDefinitions(l_dbcon, p_definitionIds, l_currtimeMillis);
					
					l_counter = 0;
					// The size check comes after next(), so the cursor advances one extra row once
					// five are read; only the first five rows are kept.
					while (l_rset.next() && l_counter < TIMER_SELECTION_GROUP_SIZE) 
					{
						l_timer = new Timer (l_rset.getString("TIMER_ID"),
												   l_rset.getString("FLOW_ID"),
												   l_rset.getString("TASK_ID"),
												   l_rset.getString("TIMER_NAME"),
												   new Timestamp(l_rset.getLong("TRIGGER_TIME")));
						l_timers.add(l_timer);
						l_counter++;
					}	
					// Closed here because l_rset is reassigned below; the finally block closes it
					// again only when it was reused or this line was skipped.
					if(l_rset != null)
						l_rset.close();			
				}
				
				// If no timers were found for the given definitions then simply pick timers for all workflows.
				if (l_timers.size() > 0) 
				{
					// if there are many timers that need to be executed select one of them at random
					if (l_timers.size() == 1) 
					{
						l_timerResult = l_timers.get(0);
					}
					else 
					{
						// Picking at random among up to five expired timers lets concurrent
						// callers spread over different timers instead of all contending for the
						// earliest one.
						l_timerResult = chooseRandomItem(l_timers);
					}
				}
				else 
				{
					// No timers found for particular process defintion so select the timers for
					// other process definition
					l_rset = l_sqlClass.findExpiredTimers(l_dbcon, l_currtimeMillis);
										
					l_counter = 0;
					
					while (l_rset.next() && l_counter < TIMER_SELECTION_GROUP_SIZE) 
					{
						l_timer = new Timer (l_rset.getString("TIMER_ID"),
												   l_rset.getString("FLOW_ID"),
												   l_rset.getString("TASK_ID"),
												   l_rset.getString("TIMER_NAME"),
												   new Timestamp(l_rset.getLong("TRIGGER_TIME")));
						l_timers.add(l_timer);
						l_counter++;
					}
					
					if (l_timers.size() > 0) 
					{
						// if there are many timers that need to be executed select one of them at random
						if (l_timers.size() == 1) 
						{
							l_timerResult = l_timers.get(0);
						}
						else 
						{
							l_timerResult = chooseRandomItem(l_timers);
						}
					}
					else
					{
						l_timerResult = null;
					}
				}			
			}		
			catch (BridelinException l_ex) {
				throw new JetEngineException(l_ex);
			}
			finally
			{
				if(l_rset != null)
					l_rset.close();
			}
		}
		catch (InternalException l_ie){
			throw new JetEngineException(l_ie);	
		}
				
		return l_timerResult;
	}
	
	
	/**
	* Creates a next timer instance for task whose timer is currently being triggered.
	*
	* @param p_definition		the process/workflow definition for the task's workflow
	* @param p_task				the task to attach the timers to
	* @param p_currentName		the timer that was triggered, null if no timer has been triggered
	* @param p_context			the context the workflow operates in
	* @exception JetEngineException	If this method fails.
	*/
	public static void createNextTimer (ProcessDefinition p_definition, 
										Task p_task, 
										String p_currentName, 
										Context p_context) 
										throws JetEngineException
	{
		// get timer definitions
		TaskNode l_node = p_task.getTaskNode();
		TimerDefinition[] l_timers = l_node.getTimers();
		// A task node without timers gets none.
		if (l_timers.length == 0) {
			return;
		}
		long l_startTime = p_task.getStartTimestamp().getTime();
		
		TimerSorter l_sorter = new TimerSorter(l_startTime);
		// Sorted by computed trigger time so the array index gives firing order; equal times keep
		// their definition order, as Arrays.sort on objects is stable.
		Arrays.sort(l_timers, l_sorter);
		int l_index = 0;
		// With no current name this is the first timer; otherwise the one after the named timer is
		// chosen.
		if (p_currentName != null) 
		{
			for (; l_index < l_timers.length && !l_timers[l_index].getName().equals(p_currentName); l_index++)
				;
			if ( l_index < l_timers.length)
			{
				l_index++;	
			}
			else
				throw new JetEngineException("Could not find timer " + p_currentName + "in activity " + p_task.getInstanceId());	
		}
		
		// create next timer, if it is there
		if (l_timers.length > l_index)
		{
			// relative timers are counted from the task start time, absolute timers use their due date
			long l_timeForTimer = getTimeForTimer (l_timers[l_index], l_startTime);
			if (XSSLog.m_bWorkflowTrace)
				XSSLog.log (51, "TimerManager:219@"+Thread.currentThread().getName(), "Selecting next timer after "+ (p_currentName==null?"<no timer>":p_currentName) + " comes "+ l_timers[l_index].getName()+" task " + p_task.getInstanceId());
			createTimer (p_task.getInstanceId(), p_task.getParentWorkflow().getInstanceId(), l_timers[l_index].getName(), 
								new Timestamp(l_timeForTimer), p_task.getParentWorkflow().getDefinitionId(), p_context);
		}
	}
	
	
	/**
	* Loads a timer instance by its id.
	*
	* @param p_id		the id of the timer
	* @param p_context			the context the workflow operates in
	* @return the timer, or null if there is no timer with this id
	* @exception JetEngineException	If this method fails.
	*/
	public static Timer loadTimerById(String p_id, Context p_context) 
										throws JetEngineException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;		
		Timer l_timer = null;
		TimerManagerSql l_sqlClass = null;
		
		try {
			try 
			{
				l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
				l_sqlClass = (TimerManagerSql) l_dbcon.sqlClassLookup(TimerManager.class.getName());  
							
				l_rset = l_sqlClass.findTimersById(l_dbcon, p_id);
				if (l_rset.next())
				{
					l_timer = new Timer(l_rset.getString("TIMER_ID"), 
								l_rset.getString("FLOW_ID"), 
								l_rset.getString("TASK_ID"),
								l_rset.getString("TIMER_NAME"),
								new Timestamp(l_rset.getLong("TRIGGER_TIME")));
					return l_timer;
				}
			}	
			catch (BridelinException l_ex) {
			throw new JetEngineException(l_ex);
			}
			finally
			{
				if(l_rset != null)
					l_rset.close();
			}
		}
		catch (InternalException l_ie){
			throw new JetEngineException(l_ie);	
		}
		
		return null;
	}
	
	
	/**
	* Triggers a timer for an activity.
	*
	* @param p_timer	the timer to trigger
	* @param p_pointer	the execution pointer of the workflow, which must be locked
	* @param p_task		the task to attach the timers to
	* @exception JetEngineException	If this method fails.
	*/
	public static void triggerTimer(Timer p_timer, ExecutionPointer p_pointer, Task p_task)
						throws JetEngineException {
		
		// The pointer must already be locked by the caller; this method does not lock it.
		if (!p_pointer.isLocked()) {
			throw new JetEngineException("Execution pointer not locked when triggering timer");
		}
		WorkflowExecutionInstance l_inst = WorkflowExecutionInstance.constructInstance(p_pointer.getWorkflow());
		boolean l_putNextTimer = l_inst.timerTriggered(p_timer.getName(), p_pointer, p_task);
		if (l_putNextTimer) 
		{
			// The next timer is created before the current one is removed, both through the
			// pointer's context.
			createNextTimer(p_pointer.getWorkflow().getProcessDefinition(), p_task, p_timer.getName(), p_pointer.getContext()); 
		}
		removeTimer(p_timer.getId(), p_pointer.getContext());
	}
	
	/**
	* Selects a timer from list randomly.
	* 
	* @param p_list	List; the list of timers to select from
	* @return Timer the selected timer
	*/
	private static Timer chooseRandomItem (List<Timer> p_list) {
		
		// Only reached with two or more items; nextInt throws on an empty list.
		Random l_randomizer = new Random();
		int l_rndIndex = l_randomizer.nextInt (p_list.size());
		
		return p_list.get(l_rndIndex);
	}
	
	
	private static long getTimeForTimer (TimerDefinition p_def, long p_startTime)
	{
		long l_start = p_startTime;
		long l_now = new Date().getTime();
		long l_absolute;
		if (p_def instanceof RelativeTimerDefinition)
		{
			long l_diff = ((RelativeTimerDefinition)p_def).getInterval();
			// The interval is in seconds, e.g. a start of 1,000,000 ms and 60 s gives 1,060,000
			// ms.
			return l_start+ l_diff*1000;
		}
		else if(p_def instanceof AbsoluteTimerDefinition)
		{
			l_absolute = ((AbsoluteTimerDefinition)p_def).getDueDate().getTime();
			return l_absolute;
		}
		else return Long.MAX_VALUE;
	}

	/**
	 * class for compairing the timers. to make the comparison work, a base time has to be given for the relative timers.
	 */
	private static class TimerSorter implements Comparator<TimerDefinition>
	{
		private long m_startTime;
		
		public TimerSorter(long p_startTime)
		{
			super();
			m_startTime = p_startTime;
		}
		
		/**
		 * Uses explicit comparisons instead of subtraction, which could overflow with
		 * Long.MAX_VALUE.
		 */
		public int compare (TimerDefinition o1, TimerDefinition o2)
		{
			long o1Time = getTimeForTimer(o1, m_startTime);
			long o2Time = getTimeForTimer(o2, m_startTime);
			
			if (o1Time < o2Time)
			{
				return -1;
			}
			else if (o1Time == o2Time)
			{
				return 0;
			}
			else return 1;
		}
	}
}
