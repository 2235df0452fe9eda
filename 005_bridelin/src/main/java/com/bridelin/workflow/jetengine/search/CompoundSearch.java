/*
 * Models a search as a tree whose inner nodes are AND or OR operators over child CompoundSearch
 * nodes and whose leaves are simple joins over a list of SearchCriterionBase criteria. A node
 * starts as an AND with an empty child list, and one of the create methods then sets its operator
 * and its children or criteria.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Class CompoundSearch<br>
 * Class represendting tree like boolean expression. <br>
 */
public class CompoundSearch
{
	/** specifies type (operator) of search */
	public enum Type
	{
		AND_CONDITION, OR_CONDITION, SIMPLE_JOIN_SEARCH
	}

	private Type m_type;
	private List<CompoundSearch> m_subqueries;
	private List<SearchCriterionBase> m_criteria;

	/**
	 * Creates simple AND search
	 */
	public CompoundSearch()
	{
		m_type = Type.AND_CONDITION;
		m_subqueries = new ArrayList<CompoundSearch>();
	}

	/**
	 * Each create method replaces only the type and its own list. The other list keeps its old
	 * value, so callers should choose between getSubconditions and getCriteria by getType.
	 */
	public void createAndCondition(List<CompoundSearch> p_subqueries)
	{
		m_type = Type.AND_CONDITION;
		m_subqueries = p_subqueries;
	}

	public void createOrCondition(List<CompoundSearch> p_subqueries)
	{
		m_type = Type.OR_CONDITION;
		m_subqueries = p_subqueries;
	};

	public void createSimpleJoin(List<SearchCriterionBase> p_criteria)
	{
		m_type = Type.SIMPLE_JOIN_SEARCH;
		m_criteria = p_criteria;
	}

	public List<CompoundSearch> getSubconditions()
	{
		return m_subqueries;
	}

	public Type getType()
	{
		return m_type;
	}

	public List<SearchCriterionBase> getCriteria()
	{
		return m_criteria;
	}

	public int getMaxNumberOfItems()
	{
		return m_maxNumberOfItems;
	}

	/**
	 * A leaf is empty when its criteria list is null or has no items. An operator node is empty
	 * when its child list is null, has no items, or has only empty children. For example, an AND
	 * over an OR with no children and a join with one criterion is not empty.
	 */
	public boolean isEmpty()
	{
		if (m_type == Type.SIMPLE_JOIN_SEARCH)
		{
			if (m_criteria == null || m_criteria.size() == 0)
				return true;
			return false;
		}
		else
		{
			if (m_subqueries == null)
				return true;

			for (CompoundSearch l_search : m_subqueries)
			{
				if (!l_search.isEmpty())
					return false;
			}
		}
		return true;
	}

	public void setMaxNumberOfItems(int m_maxNumberOfItems)
	{
		this.m_maxNumberOfItems = m_maxNumberOfItems;
	}

	// private
	private int m_maxNumberOfItems = -1;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/CompoundSearch.java#4 $");
	}

}
