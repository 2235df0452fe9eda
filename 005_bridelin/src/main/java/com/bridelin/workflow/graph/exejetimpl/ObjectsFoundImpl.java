/*
 * Holds a search result as a total match count plus the process or task instances loaded by id
 * through a runtime session. The constructor loads every id at once into the process list or the
 * task list, as the flag says, so the other list stays empty. Ids that load as null are dropped.
 */
package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.graph.exe.ObjectsFound;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.jetengine.VariableStorage;

import java.util.ArrayList;
import java.util.List;

public class ObjectsFoundImpl implements ObjectsFound
{
	/**
	 * This method returns the total number of elements that matched the original search.
	 **/
	public int getNumberOfTotalMatches()
	{
		return m_total;
	}

	/**
	* @return the processes found
	**/
	public ProcessInstance[] getProcesses() 
	{
		return m_processes.toArray( new ProcessInstance[]{} );		
	}
	
    /**
    * @return the tasks found
    **/
   public TaskInstance[] getTasks() 
	{
		return m_tasks.toArray( new TaskInstance[]{} );
	}


	/**
	 * The total is stored as given, not counted from the ids: a total of 50 with 10 ids gives at
	 * most 10 instances, while getNumberOfTotalMatches still reports 50.
	 */
	public ObjectsFoundImpl( int p_total, String[] p_ids, boolean p_isProcess, RuntimeSessionJet p_session ) throws WorkflowException {
		m_total = p_total;
		for( String l_id : p_ids ) {
			if( p_isProcess ) {
				ProcessInstance l_instance = p_session.loadProcessInstance( l_id );
				if( l_instance!=null ) m_processes.add( l_instance );
			} else {
				TaskInstance l_instance = p_session.loadTaskInstance( l_id );
				if( l_instance!=null ) m_tasks.add( l_instance );
			}
		}
	}
	
	/**
	 * Passes the search result's count and id array on to the main constructor.
	 */
	public ObjectsFoundImpl( VariableStorage.SearchResult p_result, boolean p_isProcess, RuntimeSessionJet p_session ) throws WorkflowException {
		this( p_result.m_totalCount, p_result.m_ids, p_isProcess, p_session );
	}
		
	private int m_total = 0;
	private List<ProcessInstance> m_processes = new ArrayList<ProcessInstance>();
	private List<TaskInstance> m_tasks = new ArrayList<TaskInstance>();
	

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/ObjectsFoundImpl.java#5 $"); }
}
