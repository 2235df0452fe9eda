/*
 * Represents the end node of a process definition graph. It can be built by name or from a parsed
 * XML tree, it refuses every outgoing transition, and it saves itself as an END_N element through
 * NodeImpl. Only the name-based constructor enforces a single end node per definition. It does
 * this by scanning the definition's existing nodes after the superclass constructor has run. The
 * XML constructor does no such check.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

public class EndNodeImpl
    extends NodeImpl
    implements EndNode
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/EndNodeImpl.java#3 $");
    }

    //-----------------------------------------------------------------------------------
    //  CONSTRUCTOR
    //-----------------------------------------------------------------------------------

    public EndNodeImpl(String p_name, ProcessDefinition p_definition)
        throws WorkflowException
    {
        super(p_name, p_definition);

        // a process definition may have only one end node
        Node[] l_nodes = p_definition.getNodes();
        // Construction fails if any node already in the definition is an EndNodeImpl. Because the
        // test uses instanceof, a subclass of EndNodeImpl also counts.
        for (int i = 0; i < l_nodes.length; i++)
        {
            if (l_nodes[i] instanceof EndNodeImpl)
            {
                throw new WorkflowException(
                    "Process definition" + p_definition.getName() +
                    " has already one end node");
            }
        }
    }

    public EndNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
        throws WorkflowException
    {
        // A node rebuilt from XML skips the single-end-node check, so a second end node in loaded
        // data is not caught here.
        super(p_xmlTree, p_def);
    }

    //-----------------------------------------------------------------------------------
    //  METHODS
    //-----------------------------------------------------------------------------------

    /**
     * An end node cannot have leaving transitions, so this method always
     * throws an exception.
     * 
     * @param p_node             other node to create transition to
     * @param p_name             name of the new transition
     * @return never returns normally
     */
    public Node makeTransitionToNode(Node p_node, String p_name)
        throws WorkflowException
    {
        // Always throwing keeps the end node a sink with no leaving transitions, and the message
        // names the transition the caller tried to add.
        throw new WorkflowException("Trying to add transition '" + p_name +
                                    "' outcoming from end node '" +
                                    this.getName() + "'");

    }

    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("END_N", true));
        return l_xml.toString();
    }

}
