package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Node that splits one path into several; it must not lead straight to a join node.
 */
public class ForkNodeImpl
    extends NodeImpl
    implements ForkNode
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/ForkNodeImpl.java#3 $");
    }

    //-----------------------------------------------------------------------------------
    //  CONSTRUCTOR
    //-----------------------------------------------------------------------------------

    public ForkNodeImpl(String p_name, ProcessDefinition p_definition)
        throws WorkflowException
    {
        super(p_name, p_definition);
    }

    public ForkNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
        throws WorkflowException
    {
        super(p_xmlTree, p_def);
    }

    //-----------------------------------------------------------------------------------
    //  METHODS
    //-----------------------------------------------------------------------------------

    /**
     * Create a transition between this node and another node in the function 
     * parameter.
     * NO TRANSITION SHOULD BE CREATED BETWEEN FORK NODE AND JOIN NODE!
     * 
     * @param p_node             other node to create transition to
     * @param p_name             name of the new transition
     * @return Node              node returned by the superclass
     */
    public Node makeTransitionToNode(Node p_node, String p_name)
        throws WorkflowException
    {

        // a fork node must not lead directly to a join node
        if (p_node instanceof JoinNodeImpl)
        {
            // Checked before the superclass call, so a rejected transition is never partly
            // created.
            throw new WorkflowException(
                "Trying to add transition between fork node and join node");
        }
        // we can add transition if program didn't throw an exception yet
        Node l_node = super.makeTransitionToNode(p_node, p_name);
        return l_node;
    }

    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("FORK_N", true));
        return l_xml.toString();
    }

}
