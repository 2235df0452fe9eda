/*
 * Represents the start node of a process definition and limits it to one outgoing transition. The
 * constructor runs the NodeImpl setup first. It then scans the definition's current nodes and
 * throws if any of them is already a StartNodeImpl. makeTransitionToNode rejects any call once a
 * leaving transition exists. saveToXmlString delegates to NodeImpl with the "START_N" type.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.StartNode;

public class StartNodeImpl extends NodeImpl implements StartNode {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/StartNodeImpl.java#9 $");
    }
    /**
     * Creates new StartNode
     *
     * @param p_name       of the newly created node
     * @param p_definition process definition that owns this node
     * @throws WorkflowException if the process definition already has a start node
     */
    public StartNodeImpl(String p_name, ProcessDefinition p_definition) throws WorkflowException {
        super(p_name, p_definition);
        Node[] l_nodes = p_definition.getNodes();
        for (int i = 0; i < l_nodes.length; i++) {
            if (l_nodes[i] instanceof StartNodeImpl) {
                throw new WorkflowException("Process definition" + p_definition.getName() + " has already one start node");
            }
        }
    }

    // overrides NodeImpl
    public Node makeTransitionToNode(Node p_node, String p_name) throws WorkflowException {
        // The check counts existing leaving transitions, not targets, so a second call throws even
        // when it points at a different node.
        if (getLeavingTransitions().length > 0) {
            throw new WorkflowException("Trying to more than one outgoing transition to start node '" + getName() + "'");
        }
        return super.makeTransitionToNode(p_node, p_name);
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        // TaskNodeImpl passes false and then appends attributes, children and a closing tag
        // itself; here true is passed and nothing is appended.
        l_xml.append(super.saveToXmlString("START_N", true));
        return l_xml.toString();
    }
}
