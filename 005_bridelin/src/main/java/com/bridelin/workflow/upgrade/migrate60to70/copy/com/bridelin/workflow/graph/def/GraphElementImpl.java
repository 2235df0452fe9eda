package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.GraphElement;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;

/**
 * Abstract class, that implements all the graph elements in the process 
 * definition ( GraphEleent, Transitions and Nodes ). Implements comparator,
 * so every graph element can be compared.*/

public abstract class GraphElementImpl implements GraphElement, Comparable {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/GraphElementImpl.java#3 $");
    }
    /**
     * Constructor
     * @param p_name - name of particular graph element
     * @throws WorkflowException
     */
    protected GraphElementImpl(String p_name) throws WorkflowException {
        // checkName returns "" for a valid name, so any other text is the error message.
        String l_message = checkName(p_name);
        if (!l_message.equals("")) {
            throw new WorkflowException(l_message);
        }
        m_name = p_name;
        // A new element belongs to no definition until setProcessDefinition is called.
        m_definition = null;
    }

    /**  Compares this object with the specified object for order. 
     * @param p_graphElement - GraphElement to which this GraphElementImpl will be compared
     * @return int
     */
    public int compareTo(Object p_graphElement) {
        // Orders by name only, which is why the arrays of nodes and transitions come back sorted
        // by name. Throws ClassCastException if the argument is not a GraphElement.
        return getName().compareTo(((GraphElement)p_graphElement).getName());
    }

    /**
     * validates a graph element
     * @return "" no error
     */
    public String validate() {
        // Checks the current name again, because changeName does not check it.
        String l_message = checkName(getName());
        if (!l_message.equals("")) {
            return l_message;
        }
        //formal ok
        if (getProcessDefinition() == null) {
            l_message = 
                    "Process definition of " + getName() + " is null";
            return l_message;
        }
        return l_message;
    }

    /**
     * checks validity of name
     * @param p_name - name to check
     * @return "" if name is valid
     */
    private String checkName(String p_name) {
        String l_message = "";
        if (p_name == null) {
            l_message = "The name of graph element is null";
            return l_message;
        }
        // Order matters: null is tested first, so length() and charAt() are never called on null.
        if (p_name.length() > 1000) {
            l_message = 
                    "Name of graph element is not valid - " + "name contains more than 1000 characters";
            return l_message;
        }
        //the first character is letter
        if (p_name.length() == 0 || !Character.isLetter(p_name.charAt(0))) {
            l_message = 
                    "Name of graph element is not valid - " + "first character is not letter";
            return l_message;
        }
        //all other characters are letter, number or '_'
        for (int i = 0; i < p_name.length(); i++) {
            if (!Character.isLetterOrDigit(p_name.charAt(i))) {
                if (p_name.charAt(i) != '_') {
                    l_message = 
                            "Name of graph element is not valid " + "- contains other characters than [A..Z,a..z,0..9,_]" + p_name.charAt(i);
                    return l_message;
                }
            }
        }
        return l_message;
    }

    /**
     * returns name of graph element
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * returns the process definition, that owns graph element
     * @return ProcessDefinition
     */
    public ProcessDefinition getProcessDefinition() {
        return m_definition;
    }

    /**
     * Sets process definition that owns graph element
     * @param p_definition definition we want to assign to graph element
     */
    public void setProcessDefinition(ProcessDefinition p_definition) {
        m_definition = p_definition;
    }

    /**
     * If, in process definition changes name of some node, it is necessary to
     * let know the graph element about it
     * @param p_name
     */
    public void changeName(String p_name) {
        // No validation is done here; validate() reports a bad name later.
        m_name = p_name;
    }

    private String m_name;
    private ProcessDefinition m_definition;
}
