package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.WorkflowXmlConstants;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Definition of one process variable: its name, the fully qualified type its values must have, an
 * optional default value and a searchable flag.
 */
public class VariableDefinitionImpl extends GraphElementImpl implements VariableDefinition
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/VariableDefinitionImpl.java#3 $");
   }
   
   //instance variables
   private VariableValue m_defaultValue; //The default value of this variable
   private String m_type; //Full java type name for this variable
   private boolean m_searchable = false; //Value to determine whether this is searchable or not
   //constructor
   public VariableDefinitionImpl(String p_name, String p_type, VariableValue p_defaultValue,
                                 ProcessDefinition p_definition) throws WorkflowException
   {
      // m_type is blanked first so that it is never null while the process definition is being
      // attached.
      super(p_name);
      m_defaultValue = null;
      m_type = "";
      setProcessDefinition(p_definition);
      //WARNING!!! Do NOT change the order of these two statements.  m_type
      //must be set before setDefaultValue is called, since setDefaultValue
      //checks the value against m_type and uses it in its error messages.
      m_type = p_type;
      setDefaultValue(p_defaultValue);
   }
   
   /**
    * Get the default value of this variable.
    * @return the default value of this variable
    */
   public VariableValue getDefaultValue() throws WorkflowException
   {
      // A copy is handed out so callers cannot change the stored default through the returned
      // object.
      if (m_defaultValue != null) {
          return m_defaultValue.copy();
      }
      return m_defaultValue;
   }
   
   /**
    * Get the name of this variable definition. Note that this is the same
    * as getName()
    *
    * @return the name of this variable definition
    */
   public String getVariableName()
   {
      return getName();
   }
   
   /**
    * Get the type (as a fully qualified java class name) of this variable
    *
    * @return the type (as a fully qualified java class name) of this variable
    */
   public String getVariableType()
   {
      return m_type;
   }
   
   /**
    * Set the default value of this variable. It is checked to be sure that
    * it actually matches the expected type.  This may be null to indicate that
    * there is no default value for this variable (i.e. it will have null
    * as its default value for each process in which it appears).
    *
    * NOTE: this value is *cloned* before being set.
    *
    * @param p_value the default value of this variable.
    */
   public void setDefaultValue(VariableValue p_value) throws WorkflowException
   {
      try
      {
         // A null value leaves any previously stored default in place; it does not clear it.
         if (p_value != null)
         {
            Class l_class = null;
            
            // Type names in the api package are mapped onto the classes of this package, so a
            // value built here passes the isInstance check. The DateValue type name maps to
            // TimestampValue.
            if (m_type.equals("com.bridelin.workflow.api.graph.data.DateValue"))
            {
               l_class = TimestampValue.class;
            }
            else if (m_type.equals("com.bridelin.workflow.api.graph.data.ActorValue"))
            {
               l_class = ActorValue.class;
            }
            else if (m_type.equals("com.bridelin.workflow.api.graph.data.BooleanValue"))
            {
               l_class = BooleanValue.class;
            }
            else if (m_type.equals("com.bridelin.workflow.api.graph.data.IntegerValue"))
            {
               l_class = IntegerValue.class;
            }
            else if (m_type.equals("com.bridelin.workflow.api.graph.data.LongStringValue"))
            {
               l_class = LongStringValue.class;
            }
            else if (m_type.equals("com.bridelin.workflow.api.graph.data.StringValue"))
            {
               l_class = StringValue.class;
            }
            else
            {
                // Any other type name is loaded by reflection; an unknown name ends in the
                // ClassNotFoundException handler below.
                l_class=Class.forName( m_type );
            }
            if (!l_class.isInstance(p_value))
            {
               throw new WorkflowException("Type of variable value (" + p_value.getClass().getName() + ") does not "
                                              + "match type ( " + m_type + ") "
                                              + "set in VariableDefinition " + getName());
            }
            
            // The stored default is a copy, so later changes to the caller's object do not reach
            // this definition.
            m_defaultValue = p_value.copy();
         }
      } catch(java.lang.ClassNotFoundException e)
      {
       throw new WorkflowException( "setDefaultValue(): Class " + m_type + " was not found" );
      } //try-catch

   } //setDefaultValue()
   
   /**
    * Saves this element as an xml string
    *
    * @throws WorkflowException Thrown if the default value cannot be copied
    */
   public String saveToXmlString() throws WorkflowException
   {
      StringBuffer l_xml = new StringBuffer();
      l_xml.append(WorkflowXmlConstants.VARIABLE_DEFINITION_INDENTATION);
      l_xml.append("<").append(WorkflowXmlConstants.TAG_VARIABLE_DEFINITION);
      l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_VARIABLE_NAME, WorkflowUtils.escapeXml(getName())));
      l_xml.append(
      XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_VARIABLE_TYPE, WorkflowUtils.escapeXml(VariableValueImpl.convertToShortType(m_type))));
      l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_VARIABLE_SEARCHABLE, m_searchable ? WorkflowXmlConstants.VALUE_TRUE : WorkflowXmlConstants.VALUE_FALSE));
      VariableValue l_defVal = getDefaultValue();
      if (l_defVal != null)
      {
         // The default value is written through toString and read back with createValueFromString,
         // so the two must stay inverse for each type.
         l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_VARIABLE_DEFAULT_VALUE, XmlParsingTreeImpl.escapeXml(l_defVal.toString())));
      }
      else
      {
         // An empty attribute stands for no default; parseFromXml treats an empty string the same
         // way, so a default whose text is empty cannot be told apart from no default.
         l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_VARIABLE_DEFAULT_VALUE, ""));
      }
      
      l_xml.append("/>\n");
      
      return l_xml.toString();
   } //saveToXmlString()

    /**
     * Rebuilds one variable definition from its XML element and registers it with the given
     * process definition.
     */
    public static void parseFromXml(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def) throws WorkflowException
   {
      String l_varName = p_xmlTree.getAttribute(WorkflowXmlConstants.ATTR_VARIABLE_NAME);
      String l_type = p_xmlTree.getAttribute(WorkflowXmlConstants.ATTR_VARIABLE_TYPE);
      l_type = VariableValueImpl.convertToLongType(l_type);
      String l_defaultValue = p_xmlTree.getAttribute(WorkflowXmlConstants.ATTR_VARIABLE_DEFAULT_VALUE);

      String l_searchable = p_xmlTree.getAttribute(WorkflowXmlConstants.ATTR_VARIABLE_SEARCHABLE);

      VariableValue l_varValue = null;
      if (!"".equals(l_defaultValue))
      {
         l_varValue = VariableValueImpl.createValueFromString(l_type, XmlParsingTreeImpl.unescapeXml(l_defaultValue));
      } //if
      

        // The cast further down assumes addVariableDefinition returns an instance of this class.
        VariableDefinition l_var = p_def.addVariableDefinition(l_varName, l_type, l_varValue);

      // Any value other than exactly "true", including a missing attribute, leaves the variable
      // not searchable.
      if (WorkflowXmlConstants.VALUE_TRUE.equals(l_searchable))
      {
         ((VariableDefinitionImpl) l_var).setSearchable();
      }
   }

   public void setSearchable()
   {
      
      // LongStringValue variables are never made searchable; the call is silently ignored for
      // them.
      if (!m_type.equals("com.bridelin.workflow.api.graph.data.LongStringValue"))
      {
         m_searchable = true;
      } 
   }
   
  
  
   /**
    * Gets whether the variable is searchable or not
    * 
    */
   public boolean isSearchable()
   {
      
      return m_searchable;
   }

    

} //VariableDefinitionImpl
