/*
 * Holds one named process variable with a declared type name, an optional default value and a
 * searchable flag. A default value is checked against the type when set, and `copy()` is stored
 * and returned instead of the caller's instance. `saveToXmlString` writes the definition as a
 * single `variable_definition` element. `parseFromXml` reads those attributes back and registers
 * the variable through the process definition's `addVariableDefinition`, then sets the searchable
 * flag.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.data.StringValueImpl;
import com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

public class VariableDefinitionImpl extends GraphElementImpl implements VariableDefinition
{
	/**
	 * Null means the variable has no default value.
	 */
	private VariableValue m_defaultValue = null;
   	/**
   	 * Holds the fully qualified class name of the value type; the type check in `setDefaultValue`
   	 * loads this name as a class.
   	 */
   	private String m_type = "";
	private boolean m_searchable = false;

	public VariableDefinitionImpl(String p_name, String p_type, VariableValue p_defaultValue,
		ProcessDefinition p_definition) throws WorkflowException
	{
		super(p_name);
		setProcessDefinition( p_definition);
   	// The type must be assigned before `setDefaultValue`, because the type check in that method
   	// reads `m_type`.
   	m_type = p_type;
		setDefaultValue(p_defaultValue);
	}

	public VariableValue getDefaultValue() throws WorkflowException
	{
		// return a copy of the default value
		if (m_defaultValue != null)
			return m_defaultValue.copy();
		// Reached only when there is no default, so null is returned.
		return m_defaultValue;
	}

	public String getVariableName()
	{
		return getName();
	}

	public String getVariableType()
	{
		return m_type;
	}

	public void setDefaultValue(VariableValue p_value) throws WorkflowException
	{
		try
		{
			if (p_value != null)
			{
				Class l_class = null;

				// if the variable's type is "com.bridelin.workflow.api.graph.data.DateValue",
				// use TimestampValue.class instead.
				if (m_type.equals("com.bridelin.workflow.api.graph.data.DateValue"))
					l_class = TimestampValue.class;
				else
					l_class = Class.forName(m_type);

				// `isInstance` also accepts subclasses, so a `DateValue`-typed variable takes any
				// `TimestampValue` instance.
				if (l_class.isInstance(p_value))
				{
					// only set a copy of the default value
					m_defaultValue = p_value.copy();
				}
				else
					throw new WorkflowException("Type of variable value (" + p_value.getClass().getName() + ") does not " +
						"match type ( " + m_type + ") " + "set in VariableDefinition " + this.getName());
			}
			else
				m_defaultValue = null;
		}
		catch (ClassNotFoundException e)
		{
			// For example, a type name that cannot be loaded ends up here, and the default is left
			// unchanged.
			throw new WorkflowException("setDefaultValue(): Class " + m_type + " was not found");
		}
	}

	public String saveToXmlString() throws WorkflowException
	{
		StringBuffer l_xml = new StringBuffer();
   	l_xml.append("    ");
   	l_xml.append("<");
		l_xml.append("variable_definition");
		l_xml.append(XmlParsingTreeImpl.constructAttribute("name", WorkflowUtils.escapeXml(getName())));
	 	// The short type form is written here; `parseFromXml` turns it back into the long form
	 	// with `convertToLongType`.
	 	l_xml.append(XmlParsingTreeImpl.constructAttribute("type", WorkflowUtils.escapeXml(VariableValueImpl.convertToShortType(m_type))));
		l_xml.append(XmlParsingTreeImpl.constructAttribute("searchable", m_searchable ? "true" : "false"));

		VariableValue l_defVal = getDefaultValue();
		// A missing default is written as an empty attribute, and `parseFromXml` reads any empty
		// `default_value` back as no default.
		if (l_defVal != null)
			l_xml.append(XmlParsingTreeImpl.constructAttribute("default_value", XmlParsingTreeImpl.escapeXml(l_defVal.toString())));
		else
			l_xml.append(XmlParsingTreeImpl.constructAttribute("default_value", ""));

		l_xml.append("/>\n");
		return l_xml.toString();
	}

	public static void parseFromXml(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def) throws WorkflowException
	{
		String l_varName = p_xmlTree.getAttribute("name");
		String l_type = p_xmlTree.getAttribute("type");
		l_type = VariableValueImpl.convertToLongType(l_type);
		String l_defaultValue = p_xmlTree.getAttribute("default_value");
		String l_searchable = p_xmlTree.getAttribute("searchable");
	
		VariableValue l_varValue = null;
		// An empty attribute leaves `l_varValue` null, so the variable is added without a default.
		if (!"".equals(l_defaultValue))
		{
			// these string variables are always restored as plain string values
			if (l_type.equals(VariableValue.STRING_VALUE_TYPE) && (
				(l_varName.startsWith("docflowVar_") && l_varName.endsWith("comments")) ||
				(l_varName.startsWith("docflowStepVar_") && l_varName.endsWith("instructions")) ||
				"templateMetaXml".equals(l_varName)))
			{
				l_varValue = new StringValueImpl(XmlParsingTreeImpl.unescapeXml(l_defaultValue), false);
			}
			else
				l_varValue = VariableValueImpl.createValueFromString(l_type, XmlParsingTreeImpl.unescapeXml(l_defaultValue));
		}

		// The returned definition is cast to this class so the searchable flag can be set on it.
		VariableDefinition l_var = p_def.addVariableDefinition(l_varName, l_type, l_varValue);
		// Only the exact text "true" makes the variable searchable; a missing attribute or any
		// other text leaves it false.
		if ("true".equals(l_searchable))
			((VariableDefinitionImpl)l_var).setSearchable();
	}

	/**
	 * This method only ever turns the flag on; nothing here turns it off again.
	 */
	public void setSearchable()
	{
		// cannot set longstrings searchable
		if (!m_type.equals(LongStringValue.class.getName()))
			m_searchable =  true;
	}

	public boolean isSearchable()
	{
		return m_searchable;
	}
	
	static
	{
   	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/graph/def/VariableDefinitionImpl.java#1 $");
	}
}
