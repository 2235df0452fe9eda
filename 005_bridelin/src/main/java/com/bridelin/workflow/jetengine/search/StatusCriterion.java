/*
 * Limits matches to a set of ProcessBase statuses. The set must not be empty, is kept by
 * reference, and is returned unchanged by getStatuses.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.ProcessBase;

import java.util.Set;

/**
 * Class StatusCriterion
 * Extends given parameter with status criterion.
 * Limits searched instances to avaibled status.
 * 
 * @see ProcessBase.Status
 */
public class StatusCriterion extends SearchCriterionBase
{
	private Set<ProcessBase.Status> m_statuses;

	public StatusCriterion(Set<ProcessBase.Status> p_searchedStatuses) throws JetEngineException
	{
		
		// An empty set is refused with JetEngineException. A null set throws NullPointerException
		// from size() instead.
		if (p_searchedStatuses.size()==0)
			throw new JetEngineException(StatusCriterion.class.getName()+":41 Empty set of statuses in StatusCriterion");
		m_statuses = p_searchedStatuses;
	}

	public Set<ProcessBase.Status> getStatuses()
	{
		return m_statuses;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/StatusCriterion.java#6 $");
	}

}
