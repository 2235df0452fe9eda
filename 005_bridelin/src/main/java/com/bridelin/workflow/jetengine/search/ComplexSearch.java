package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;

import java.util.List;

/**
 * Class ComplexSearch<br>
 * Represents conjunction of disjucntions of conditions. Example of search: <code>(yellow
 * OR green) AND (red OR blue)</code>
 */
public class ComplexSearch
{
	private List<List<SearchCriterionBase>> m_criterions;
	private int m_maxNumberOfItems;

	public ComplexSearch(List<List<SearchCriterionBase>> p_conditions, int p_maxNumberOfItemsReturned)
	{
		// The list is held by reference, so later addAndCondition calls change the caller's list
		// too; a null list turns addAndCondition into a no-op.
		m_criterions = p_conditions;
		m_maxNumberOfItems = p_maxNumberOfItemsReturned;
	}

	public List<List<SearchCriterionBase>> getCriterions()
	{
		return m_criterions;
	}
	
	/**
	 * Use this method with accurate care
	 * @param p_criterions will be ignored if ComplexSearch have been created without Condition
	 */
	public void addAndCondition(List<SearchCriterionBase> p_criterions)
	{
		if (m_criterions!=null)
		{
			// Each added list is one more disjunction joined by AND to the existing ones.
			m_criterions.add(p_criterions);
		}
	}

	public int getMaxNumberOfItems()
	{
		return m_maxNumberOfItems;
	}

	/**
	 * No range check is made here; any int is stored as given.
	 */
	public void setMaxNumberOfItems(int m_maxNumberOfItems)
	{
		this.m_maxNumberOfItems = m_maxNumberOfItems;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/ComplexSearch.java#6 $");
	}
}
