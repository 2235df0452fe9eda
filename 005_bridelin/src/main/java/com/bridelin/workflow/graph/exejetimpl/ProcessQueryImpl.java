/*
 * Collects the search criteria for one process query. addCriterion creates an empty criterion,
 * keeps it and returns it for the caller to configure, and getCriteria copies the list into an
 * array in insertion order.
 */
package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;

import java.util.ArrayList;

public class ProcessQueryImpl implements ProcessQuery
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/ProcessQueryImpl.java#7 $");
    }

   	public ProcessQueryCriterion addCriterion()
	{
   	    ProcessQueryCriterionImpl l_crit =  new ProcessQueryCriterionImpl();
        m_criteria.add(l_crit);
        return l_crit;        	    
	}
	public ProcessQueryCriterion[] getCriteria()
	{
	    return m_criteria.toArray(new ProcessQueryCriterion[m_criteria.size()]);
	}
    /**
     * Grows with each addCriterion call, and nothing here removes entries.
     */
    private ArrayList<ProcessQueryCriterion> m_criteria = new ArrayList<ProcessQueryCriterion>();
}
