package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Implementation of end node
 * In each process definition can be only one end node
 */
public class EndNodeImpl extends NodeImpl implements EndNode {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/EndNodeImpl.java#4 $");
    }
    /** Constructor
     * 
     * @param p_name - name of end node
     * @param p_definition - ProcessDefinition this node belongs to
     * @throws WorkflowException
     */
    public EndNodeImpl(String p_name, 
                       ProcessDefinition p_definition) throws WorkflowException {
        super(p_name, p_definition);
        Node[] l_nodes = p_definition.getNodes();
        // Any existing EndNodeImpl in the definition rejects this one, which enforces one end node
        // per definition.
        for (int i = 0; i < l_nodes.length; i++) {
            if (l_nodes[i] instanceof EndNodeImpl) {
                throw new WorkflowException("Process definition" + 
                                            p_definition.getName() + 
                                            " has already one end node");
            }
        }
    }

    /**
     * The XML constructor does not run the one-end-node check, so a loaded definition is not
     * checked for this.
     */
    public EndNodeImpl(XmlParsingTreeImpl p_xmlTree, 
                       ProcessDefinition p_def) throws WorkflowException {
        super(p_xmlTree, p_def);
    }

    /**
     * Cannot never make transition from end node, throws exception allways
     * @param parameter p_node - the node you want to connect
     * @param parameter p_name - the name of the transition
     * @return Node - node, to which was made transition
     * @exception WorkflowException always
     */
    public Node makeTransitionToNode(Node p_node, 
                                     String p_name) throws WorkflowException {
        // Always throws, so an end node never gets a leaving transition, whatever p_node is.
        throw new WorkflowException("Trying to add transition '" + p_name + 
                                    "' outcoming from end node '" + getName() + 
                                    "'");
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        // true closes the node element, since an end node writes no child content.
        l_xml.append(super.saveToXmlString("END_N", true));
        return l_xml.toString();
    }
}
