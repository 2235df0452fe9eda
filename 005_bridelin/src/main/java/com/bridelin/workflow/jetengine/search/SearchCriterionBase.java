package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Class SearchCriterionBase
 * 
 * Base abstract class representig one given search criterion. Example of criterion can be like: <code>process with id of "1", or process created by user "all", or variable "t" == "3" </code>
 * Each criterion has following data: type, name/field of searched criterion and value against which variable is to be compared. The last data piece is not always obligatory.
 */

public abstract class SearchCriterionBase
{
	/**
	 * False until setSecondLevelSearch is called; once set it cannot be cleared.
	 */
	public boolean isSecondLevelSearch()
	{
		return m_secondLevelSearch;
	}

	public void setSecondLevelSearch()
	{
		m_secondLevelSearch = true;
	}

	private boolean m_secondLevelSearch = false;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/SearchCriterionBase.java#8 $");
	}
}
