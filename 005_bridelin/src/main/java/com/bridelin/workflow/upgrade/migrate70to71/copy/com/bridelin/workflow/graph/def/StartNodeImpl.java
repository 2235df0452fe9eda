package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.StartNode;

/**
 *
 * Represents connection to ProcessDefinition and an anchor for all
 * transitions which leads to the initial Node of the process.
 */
public class StartNodeImpl 
    extends NodeImpl
    implements StartNode
{    
    /**
     * Constructs a StartNode for a ProcessDefinition.
     *
     * @param p_name the name of the StartNode.
     * @param p_definition the ProcessDefinition for which a StartNode
     * should be constructed; must not already contain a start node
     */
    public StartNodeImpl(String p_name, ProcessDefinition p_definition)
        throws WorkflowException
    {
        // The superclass adds this node to the definition before the start-node scan, so the scan
        // also sees this node unless it is kept elsewhere; a duplicate start node is rejected only
        // after construction has begun.
        super(p_name, p_definition);

        
        Node[] nodes = p_definition.getNodes();
        for(int i=0;i<nodes.length;i++)
        {
            // instanceof also matches subclasses, so any start-node subtype counts as the single
            // allowed start node.
            if (nodes[i] instanceof StartNodeImpl)
                throw new WorkflowException("Process definition"+
                                            p_definition.getName()+
                                            " has already one start node");
        }
    }

    /**
     * Also throws {@link WorkflowException} if more than one
     * outgoing transition is made.
     * @see NodeImpl#makeTransitionToNode(Node, String)
     */
    @Override
    public Node makeTransitionToNode(Node p_node, String p_name)
        throws WorkflowException
    {
        // A start node allows exactly one leaving transition; makeTransitionToNode(Node) also
        // routes here, so the limit holds for generated names too.
        if (getLeavingTransitions().length > 0)
            throw new WorkflowException
                ("Trying to more than one outgoing transition to start node '"+
                 getName() +
                 "'");
        return super.makeTransitionToNode(p_node, p_name);
    }

    
    static 
    {
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/StartNodeImpl.java#3 $");
    }

    /**
     * Returns an XML string representation of this object.
     *
     */
    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();
        // Closed immediately because a start node writes no child elements.
        l_xml.append(super.saveToXmlString( "START_N",
                                            true));

        return l_xml.toString();
    }
}
