package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.jetengine.instances.ReadOnlyCheckingInstance;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.GraphElement;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;

/**
 * Base of all definition graph elements; holds the name and the owning process definition, and
 * orders elements by name.
 */
public abstract class GraphElementImpl
    extends ReadOnlyCheckingInstance
    implements GraphElement, Comparable
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/GraphElementImpl.java#2 $");
    }

    //-----------------------------------------------------------------------------------
    //  METHODs
    //-----------------------------------------------------------------------------------

    /**
     * Method for comparing this object with other graph element.
     * Comparing of graph elements is done on the basis of their names.
     * Graph element with lexicografically lower name will be before other one
     * 
     * @param p_graphElement other object to compare with
     * @return int   0  - graph elements wit the same name
     *               >0 - this object is after other graph element
     *               <0 - this object is before other graph element 
     */
    public int compareTo(Object p_graphElement)
    {
        // Throws ClassCastException if the argument is not a GraphElement, and
        // NullPointerException if either name is null. Names set through changeName skip
        // checkName, so a null name is possible.
        return (this.getName().
                compareTo( ( (GraphElement) p_graphElement).getName()));
    }

    /**
     * Method validates the graph.
     * 
     * First method checks if the name of this graph element is valid.
     * Secondly check if the processDefinition, this graph element is assigned
     * to, is not null.
     * 
     * All graph elements must be assigned to some process definition.
     * Method check only requirements above that all elements contain. More
     * restrictive check is done in derived classes.
     * 
     * @return String - empty string if validation successful
     *                - otherwise error message
     */
    public String validate()
    {

        String l_message = "";

        // The name is checked again here because changeName stores a name without any check.
        l_message = checkName(this.getName());
        if (!l_message.equals(""))
        {
            return l_message;
        }

        // check if this element is assigned to some process definition
        if (this.getProcessDefinition() == null)
        {
            l_message = "Process definition of " + this.getName() + " is null";
            return l_message;
        }

        return l_message;

    }

    /**
     * Returns a name of this graph element.
     * 
     * @return String name of this graph element   
     */
    public java.lang.String getName()
    {
        return m_name;
    }

    /**
     * Returns a process definition of this graph element.This process definition 
     * is a process definition, this graph element belongs to.
     * 
     * @return ProcessDefinition process definition of this graph element
     */
    public ProcessDefinition getProcessDefinition()
    {
        return m_definition;
    }

    /**
     * Accepts null without complaint; validate reports a null definition later.
     */
    public void setProcessDefinition(ProcessDefinition p_definition)
    {
        m_definition = p_definition;
    }

    /**
     * Unlike the constructor, this runs no checkName, so an invalid name is caught only by
     * validate.
     */
    public void changeName(String p_name)
    {
        m_name = p_name;
    }

    //-----------------------------------------------------------------------------------
    //  CONSTRUCTORS
    //-----------------------------------------------------------------------------------
    protected GraphElementImpl(String p_name)
        throws WorkflowException
    {
        String l_message = checkName(p_name);
        if (!l_message.equals(""))
        {
            throw new WorkflowException(l_message);
        }
        m_name = p_name;
        // A new element has no owner until setProcessDefinition is called, so validate fails until
        // then.
        m_definition = null;
    }

    //-----------------------------------------------------------------------------------
    //  PRIVATE HELPER METHODS
    //-----------------------------------------------------------------------------------
    private String checkName(String p_name)
    {
        // Returns "" when the name is acceptable; callers test for the empty string, not for null.
        String l_message = "";

        if (p_name == null)
        {
            l_message = "The name of graph element is null";
            return l_message;
        }
        if (p_name.length() == 0)
        {
            l_message = "The name of graph element is empty";
            return l_message;
        }
        // The limit is 150 characters; a name of exactly 150 is accepted.
        if (p_name.length() > 150)
        {
            l_message = "Name of graph element " + p_name +
                " is not " +
                "valid - name contains more than 150 characters";
            return l_message;
        }

        // checks if the name of new graph element has correct format
        // 1. first character can be only letter
        if (!Character.isLetter(p_name.charAt(0)))
        {
            l_message = "Name of graph element is not valid - first character is not letter";
            return l_message;
        }
        // 2. name can contain only letters, digits and underscore character
        for (int i = 0; i < p_name.length(); i++)
        {
            // The error message names only ASCII ranges, but isLetterOrDigit also accepts
            // non-ASCII letters and digits.
            if (! (Character.isLetterOrDigit(p_name.charAt(i)) ||
                   p_name.charAt(i) == '_'))
            {
                // The offending character is appended directly after the closing bracket, with no
                // separator.
                l_message =
                    "Name of graph element is not valid - " +
                    "contains other characters than [A..Z,a..z,0..9,_]" +
                    p_name.charAt(i);
                return l_message;
            }
        }
        return l_message;
    }

    private String m_name;
    private ProcessDefinition m_definition;

}
