/*
 * Matches one variable either by existence alone or by a value range given as optional minimum and
 * maximum strings. Since existSearchOnly is true whenever both bounds are null, a criterion built
 * with null min and max acts the same as one built with p_existOnly.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;

/**
 * Class SimpleVariableCriterion
 * 
 * extends given parameter with name of variable
 */
public final class SimpleVariableCriterion extends VariableCriterion
{
	private String m_minValue;
	private String m_maxValue;

	public SimpleVariableCriterion(String p_variableName, VariableStorage.Scope p_scope, VariableStorage.Visibility p_visibility, VariableStorage.ValueType p_valueType, boolean p_existOnly,
			String p_minValue, String p_maxValue) throws JetEngineException
	{
		super(p_variableName, p_scope, p_visibility, p_valueType);

		m_minValue = p_minValue;
		m_maxValue = p_maxValue;

		// This check runs after the bounds are stored so that it overrides them. For example,
		// existOnly true with min "1" and max "9" leaves both bounds null. Passing only one bound
		// keeps the criterion a range search open on the other side.
		if (p_existOnly)
		{
			m_minValue = null;
			m_maxValue = null;
		}
	}

	/**
	 *
	 * @return null if treatable as exists criterion
	 */
	public String getMinValue()
	{
		return m_minValue;
	}

	/**
	 *
	 * @return null if treatable as exists criterion
	 */
	public String getMaxValue()
	{
		return m_maxValue;
	}

	public boolean existSearchOnly()
	{
		return m_minValue == null && m_maxValue == null;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/SimpleVariableCriterion.java#7 $");
	}
}
