package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.VariableValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
* Implementation of <code>VariableDefinition</code> interface.
*/

public class VariableDefinitionImpl
    extends GraphElementImpl
    implements VariableDefinition
{
    /**
     * Held as a private copy; every getter and setter copies, so callers never share this instance
     * with the definition.
     */
    private VariableValue m_defaultValue = null;
    private String m_type = "";
    private boolean m_searchable = false;

/**
* Constructor
*/
    public VariableDefinitionImpl( String p_name,
                                   String p_type,
                                   VariableValue p_defaultValue,
                                   ProcessDefinition p_definition ) throws WorkflowException
    {
        // The name is set by the superclass before the default value is checked, so a type
        // mismatch message can include it.
        super( p_name );
        setProcessDefinition( p_definition );
        // The type must be assigned before setDefaultValue, which validates the value against it;
        // swapping these two lines would check against the empty string.
        m_type = p_type;
        setDefaultValue( p_defaultValue );
    }

/**
* Returns the default value of this variable.
*
* @return   Default value of this variable.
*/
    public VariableValue getDefaultValue() throws WorkflowException
    {
        // A null default stays null; any other value is handed out as a copy so callers cannot
        // change the stored default.
        if( m_defaultValue != null )
        {
            return( m_defaultValue.copy() );
        }
        return( m_defaultValue );
    }

/**
* Returns the name of this variable
*
* @return   Name of this variable
*/
    public String getVariableName()
    {
        return( getName() );
    }

/**
* Returns the type of this variable.
* It is a name of the corresponding Java class of one of the
* <code>VariableValue</code> implementations.
*
* @return   Type of this variable
* @see      VariableValue
* @see      ProcessDefinition#addVariableDefinition(String,String,VariableValue)
*/
    public String getVariableType()
    {
        return( m_type );
    }

/**
* Sets the default value of this variable, which will be used
* to initialize a new process instance
*
* @param p_value    Default value of this variable
*/
    public void setDefaultValue( VariableValue p_value ) throws WorkflowException
    {
        try
        {

            // A null value clears the default and skips the type check entirely, whatever the type
            // is.
            if( p_value != null )
            {
                // check type
                Class l_class = null;

                // The stored type names the API package, but values here belong to the migration
                // copy classes, so the known names are mapped to the local classes and a class
                // lookup by name would not match. The DateValue name is checked with
                // TimestampValue.
                if( m_type.equals( "com.bridelin.workflow.api.graph.data.DateValue" ) )
                {
                    l_class = TimestampValue.class;
                }
                else if( m_type.equals( "com.bridelin.workflow.api.graph.data.ActorValue" ) )
                {
                    l_class = ActorValue.class;
                }
                else if( m_type.equals( "com.bridelin.workflow.api.graph.data.BooleanValue" ) )
                {
                    l_class = BooleanValue.class;
                }
                else if( m_type.equals( "com.bridelin.workflow.api.graph.data.IntegerValue" ) )
                {
                    l_class = IntegerValue.class;
                }
                else if( m_type.equals( "com.bridelin.workflow.api.graph.data.LongStringValue" ) )
                {
                    l_class = LongStringValue.class;
                }
                else if( m_type.equals( "com.bridelin.workflow.api.graph.data.StringValue" ) )
                {
                    l_class = StringValue.class;
                }
                else
                {
                    // Any other type name is loaded by reflection; an unknown name ends up in the
                    // ClassNotFoundException handler below.
                    l_class = Class.forName( m_type );
                }

                // Subclasses of the mapped class are accepted, because isInstance is used rather
                // than an exact class comparison.
                if( l_class.isInstance( p_value ) == false )
                {
                    throw new WorkflowException( "Type of variable value (" +
                            p_value.getClass().getName() + ") does not " +
                            "match type ( " + m_type + ") " +
                            "set in VariableDefinition " + getName() );
                }
                m_defaultValue = p_value.copy();
            }
            else
            {
                m_defaultValue = null;
            }
        }
        catch( ClassNotFoundException e )
        {
            // A missing class is reported as a WorkflowException, so callers only have to handle
            // one exception type.
            throw new WorkflowException( "setDefaultValue(): Class " + m_type + " was not found" );
        }
    }

/**
* Stores this variable definition to XML.
*
* @return   XML representation of this variable definition
*/
    public String saveToXmlString() throws WorkflowException
    {
        StringBuffer l_xml = new StringBuffer();

        l_xml.append( VARIABLE_DEFINITION_INDENTATION );
        l_xml.append( "<" );
        l_xml.append( TAG_VARIABLE_DEFINITION );
        l_xml.append( XmlParsingTreeImpl.constructAttribute( ATTR_VARIABLE_NAME,
                                          WorkflowUtils.escapeXml( getName() ) ) );
        l_xml.append( XmlParsingTreeImpl.constructAttribute( ATTR_VARIABLE_TYPE,
                                          WorkflowUtils.escapeXml( VariableValueImpl.convertToShortType( m_type ) ) ) );
        l_xml.append( XmlParsingTreeImpl.constructAttribute( ATTR_VARIABLE_SEARCHABLE,
                                           (m_searchable?VALUE_TRUE:VALUE_FALSE) ) );
        // The default is read through the getter, so what gets serialised is a copy and not the
        // stored value.
        VariableValue l_defVal = getDefaultValue();

        if( l_defVal != null )
        {
            l_xml.append( XmlParsingTreeImpl.constructAttribute( ATTR_VARIABLE_DEFAULT_VALUE,
                                              XmlParsingTreeImpl.escapeXml( l_defVal.toString() ) ) );
        }
        else
        {
            // A null default is written as an empty attribute; parseFromXml treats an empty string
            // as no default, so the round trip keeps it null.
            l_xml.append( XmlParsingTreeImpl.constructAttribute( ATTR_VARIABLE_DEFAULT_VALUE, "" ) );
        }

        l_xml.append( "/>\n" );

        return( l_xml.toString() );
    }

/**
* Parses the contents of the XML parsing subtree into a new definition of the variable
* and adds it to the process definition.
* The parsing tree p_xmlTree points to the &lt;variable_definition&gt; node.
* The structure under this node should have the form:
* <p>
* <pre>&lt;variable_definition name="variable" type="type_of_variable_value" searchable="true|false" default_value="value"/&gt;</pre>
* where
* <li> name is the name of this variable, see {@link VariableDefinition#getName() VariableDefinition.getName()}
* <li> type is the type of this variable, see {@link VariableDefinition#getVariableType() VariableDefinition.getVariableType()}
* <li> searchable marks the variable as searchable, see {@link #setSearchable()}
* <li> default_value is the default value of this variable, see {@link VariableDefinition#getDefaultValue() VariableDefinition.getDefaultValue()}
*
* @param p_xmlTree  A subtree of the parsing tree
* @param p_def      Definition where this variable will be added
*/
    public static void parseFromXml( XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def ) throws WorkflowException
    {
        String l_varName = p_xmlTree.getAttribute( ATTR_VARIABLE_NAME );
        String l_type = p_xmlTree.getAttribute( ATTR_VARIABLE_TYPE );
        l_type = VariableValueImpl.convertToLongType( l_type );
        String l_defaultValue = p_xmlTree.getAttribute( ATTR_VARIABLE_DEFAULT_VALUE );
        String l_searchable = p_xmlTree.getAttribute( ATTR_VARIABLE_SEARCHABLE );

        VariableValue l_varValue = null;

        // An empty attribute means no default. It follows that an empty string can never be
        // restored as a default through XML.
        if( !"".equals( l_defaultValue ) )
        {
            l_varValue = VariableValueImpl.createValueFromString( l_type, XmlParsingTreeImpl.unescapeXml( l_defaultValue ) );
        }
        // The definition is created through the process definition and not constructed here, so it
        // is registered there. The cast below assumes that call returns this implementation.
        VariableDefinition l_var = p_def.addVariableDefinition( l_varName, l_type, l_varValue );
        // Anything other than the exact string "true" leaves the variable non-searchable.
        if( VALUE_TRUE.equals( l_searchable ) )
        {
            ((VariableDefinitionImpl)l_var).setSearchable();
        }
    }

/**
* Marks this variable as searchable. Long string variables cannot be searchable.
*/
    public void setSearchable()
    {
        // For long string variables this call does nothing and reports nothing, so isSearchable
        // stays false.
        if( !m_type.equals( "com.bridelin.workflow.api.graph.data.LongStringValue" ) )
        {
            m_searchable = true;
        }
    }

    public boolean isSearchable()
    {
            return( m_searchable );
    }


    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/VariableDefinitionImpl.java#2 $" );
    }
}
