/*
 * Serves as the runtime entry point bound to one security Context. It turns query objects into
 * engine queries, runs workflow and task searches, and loads or creates instances wrapped in API
 * objects. The query paths first cast the caller's query to its implementation class, so another
 * implementation fails with ClassCastException. ComplexProcessQuery queries are converted to
 * CompoundProcessQueryImpl before the engine query is built, and the compound paths pass a
 * count-only flag through. The load methods return null when the engine returns null.
 */
package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.graph.exe.ComplexProcessQuery;
import com.bridelin.workflow.graph.exe.CompoundProcessQuery;
import com.bridelin.workflow.graph.exe.ObjectsFound;
import com.bridelin.workflow.graph.exe.ProcessInstance;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.instances.ContextHolder;
import com.bridelin.workflow.jetengine.instances.Task;
import com.bridelin.workflow.jetengine.instances.Workflow;

public class RuntimeSessionImpl extends ContextHolder implements RuntimeSessionJet
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/RuntimeSessionImpl.java#9 $");
    }
	private Context m_context;

	public RuntimeSessionImpl(Context p_context)
	    throws WorkflowException
	{
	    // The context's hash code, as a string, goes to ContextHolder together with the context
	    // itself. The context is also kept in m_context for the engine calls below.
	    super(String.valueOf(p_context.hashCode()), p_context);
		m_context = p_context;
	}
	protected void refreshInstance(boolean p_withLock) throws JetEngineException
	{
		//unused, from ContextHolder
	}
	public String[] findProcessInstances(ComplexProcessQuery p_query) throws
	WorkflowException
	{
	    //retype is safe, since only our instances are used, unless someone
	    //uses deprecated interfaces
	    ComplexProcessQueryImpl l_query = (ComplexProcessQueryImpl) p_query;
	    CompoundProcessQueryImpl l_newq = CompoundProcessQueryImpl.createFromComplexQuery(l_query);
	    // Always runs a full search, never count-only, and returns only the id array from the
	    // result.
	    VariableStorage.SearchResult l_res= Workflow.searchForWorkflows(l_newq.buildJetQuery(m_context),false,m_context);
	    return l_res.m_ids;
	}
	public ObjectsFound findProcessInstances(CompoundProcessQuery p_query,boolean p_countOnly)
	        throws  WorkflowException
    {
        VariableStorage.SearchResult l_res =  Workflow.searchForWorkflows(((CompoundProcessQueryImpl)p_query).buildJetQuery(m_context),p_countOnly,m_context);
        // The true flag marks the result as coming from a workflow search; findTasks passes false.
        // p_countOnly is passed straight to the engine search.
        return new ObjectsFoundImpl(l_res,true,this);        
    }
    public String[] findTasks(ComplexProcessQuery p_query) throws
    WorkflowException
    {
        //retype is safe, since only our instances are used, unless someone
        //uses deprecated interfaces
        ComplexProcessQueryImpl l_query = (ComplexProcessQueryImpl) p_query;
        CompoundProcessQueryImpl l_newq = CompoundProcessQueryImpl.createFromComplexQuery(l_query);
        // Uses the context from ContextHolder through getContext() rather than m_context, unlike
        // the workflow searches.
        String[] l_ids = Task.searchForTasks(l_newq.buildJetQuery(getContext()),false,getContext()).m_ids;
        return l_ids;
    }
    
	public ObjectsFound findTasks(CompoundProcessQuery p_query,boolean p_countOnly)
    	throws WorkflowException
    {
       VariableStorage.SearchResult l_result = Task.searchForTasks(((CompoundProcessQueryImpl)p_query).buildJetQuery(getContext()),
               p_countOnly,getContext());
        return new ObjectsFoundImpl(l_result,false,this);
    }

	public ProcessInstance loadProcessInstance(String p_processInstanceId,
	        boolean p_lock) throws WorkflowException
	{
        // p_lock is passed through to the engine. A null from the engine yields null here instead
        // of a wrapper.
        Workflow l_workflow = Workflow.loadWorkflowById(p_processInstanceId,p_lock,m_context);
   	    if (l_workflow==null)
   	        return null;
   	    return new ProcessInstanceImpl(l_workflow);
	}

   	public ProcessInstance loadProcessInstance(String p_processInstanceId)
   		throws WorkflowException
   	{
   	    // Loads without a lock.
   	    return loadProcessInstance(p_processInstanceId,false);
   	}
   	public ComplexProcessQuery createProcessQuery()
   	{
   	    return new ComplexProcessQueryImpl();
   	}
   	public TaskInstance loadTaskInstance(String p_taskInstanceId)
   		throws WorkflowException
   	{
   	    Task l_task = Task.loadTaskById(p_taskInstanceId,m_context);
   	    if (l_task==null)
   	        return null;
   	    return new TaskInstanceImpl(l_task);
   	}
   	public ProcessInstance createProcessInstance(ProcessDefinition p_definition) throws WorkflowException
   	{
		// The definition must be a ProcessDefinitionImpl. The new workflow is created in this
		// session's context and wrapped for the API.
		return new  ProcessInstanceImpl(Workflow.createNewWorkflow((ProcessDefinitionImpl) p_definition,m_context));
   	}
    public CompoundProcessQuery createCompoundQuery()
    {
        return new CompoundProcessQueryImpl();
    }
}
