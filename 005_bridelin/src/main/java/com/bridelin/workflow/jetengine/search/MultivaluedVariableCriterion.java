/*
 * Matches a variable against a set of string values, adding that set to the name, scope,
 * visibility and value type held by VariableCriterion. The superclass checks the value type first,
 * then the set is checked, and only then is it stored.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;

import java.util.Set;

public final class MultivaluedVariableCriterion extends VariableCriterion
{
	private Set<String> m_values;

	public MultivaluedVariableCriterion(String p_variableName, VariableStorage.Scope p_scope, VariableStorage.Visibility p_visibility, VariableStorage.ValueType p_valueType, Set<String> p_values)
			throws JetEngineException
	{
		super(p_variableName, p_scope, p_visibility, p_valueType);
		validateValues(p_values);
		// The caller's set is stored by reference, so later changes to it show through getValues.
		m_values = p_values;
	}
	
	public Set<String> getValues()
	{
		return m_values;
	}
	
	
	private void validateValues(Set<String> p_values) throws JetEngineException
	{
		// A null set fails here with a NullPointerException, not a JetEngineException.
		if (p_values.contains(null))
			throw new JetEngineException("MultivaluedVariableCriterion:77 Set of values contains null");
		if (p_values.size()==0)
			throw new JetEngineException("MultivaluedVariableCriterion:79 Set of values is empty");
		
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/MultivaluedVariableCriterion.java#2 $");
	}

}
