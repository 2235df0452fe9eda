/*
 * Abstract base for criteria on a named variable, holding its name, scope, visibility and value
 * type exactly as passed. Before storing anything, the constructor refuses the LONG_STRING value
 * type. Subclasses add the value test. The alias flag starts false and can only be switched on.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;

/**
 * Class VariableCriterion
 * Extends criterion with variable name.
 * 
 * @see VariableStorage
 */
public abstract class VariableCriterion extends SearchCriterionBase
{
	private String m_variableName;
	private VariableStorage.Scope m_scope;
	private VariableStorage.Visibility m_visibility;
	private VariableStorage.ValueType m_valueType;
	private boolean m_treatNameAsAlias = false;

	public VariableCriterion(String p_variableName, VariableStorage.Scope p_scope, VariableStorage.Visibility p_visibility, VariableStorage.ValueType p_valueType) throws JetEngineException
	{

		// Subclass constructors call this first, so a LONG_STRING type fails before any of their
		// own checks run. A null name, scope or visibility is stored without complaint.
		if (p_valueType == VariableStorage.ValueType.LONG_STRING)
			throw new JetEngineException("SimpleVariableCriterion:62 " + VariableStorage.ValueType.LONG_STRING.toString() + "are not searchable");

		m_variableName = p_variableName;
		m_scope = p_scope;
		m_visibility = p_visibility;
		m_valueType = p_valueType;

	}
	/**
	 * After this call, getTreatNameAsAlias returns true for the rest of this object's life. No
	 * method sets the flag back to false.
	 */
	public void treatNameAsAlias()
	{
		m_treatNameAsAlias = true;
	}
	public boolean getTreatNameAsAlias()
	{
		return m_treatNameAsAlias;
	}
	

	public String getVariableName()
	{
		return m_variableName;
	}
	
	public VariableStorage.Scope getScope()
	{
		return m_scope;
	}

	public VariableStorage.Visibility getVisibility()
	{
		return m_visibility;
	}

	public VariableStorage.ValueType getValueType()
	{
		return m_valueType;
	}
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/VariableCriterion.java#2 $");
	}
}
