/*
 * Declares a criterion type with no state or behaviour of its own beyond SearchCriterionBase. Its
 * constructor does nothing but declares JetEngineException.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;

/**
 * Class CustomCodeExecutingCriterion
 */
public class CustomCodeExecutingCriterion  extends SearchCriterionBase
{

	public CustomCodeExecutingCriterion() throws JetEngineException
	{
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/CustomCodeExecutingCriterion.java#5 $");
	}

}
