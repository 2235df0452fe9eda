package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * A fork node may lead to any node except a join node.
 */
public class ForkNodeImpl extends NodeImpl implements ForkNode {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/ForkNodeImpl.java#4 $");
    }
    /** Constructor
     * 
     * @param p_name - name of fork node
     * @param p_definition - ProcessDefinition this node belongs to
     * @throws WorkflowException
     */
    public ForkNodeImpl(String p_name, 
                        ProcessDefinition p_definition) throws WorkflowException {
        super(p_name, p_definition);
    }

    public ForkNodeImpl(XmlParsingTreeImpl p_xmlTree, 
                        ProcessDefinition p_def) throws WorkflowException {
        super(p_xmlTree, p_def);
    }

    /**
     * Make transition between fork node and some node
     * throws exception when trying to add transition to joinnode
     * @param parameter p_node - the node you want to connect this node to
     * @param parameter p_name - the name of the transition
     * @return Node - node, to which was made transition
     * @throws WorkflowException
     */
    public Node makeTransitionToNode(Node p_node, 
                                     String p_name) throws WorkflowException {
        // Only a direct fork to join edge is refused; a path through other nodes is still allowed.
        if (p_node instanceof JoinNodeImpl) {
            throw new WorkflowException("Trying to add transition " +
                                        "between fork node and join node");
        } else {
            // The base class still applies its own rules: no duplicate target, no edge into the
            // start node, unique name.
            return super.makeTransitionToNode(p_node, p_name);
        }
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("FORK_N", true));
        return l_xml.toString();
    }
}
