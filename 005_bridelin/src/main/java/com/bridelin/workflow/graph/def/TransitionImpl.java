package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Implementation of a transition between two nodes of a process definition.
 */
public class TransitionImpl extends GraphElementImpl implements Transition {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/TransitionImpl.java#11 $");
    }
    /**
     * Creates a transition.
     *
     * @param p_name   the name of transiotion to be created
     * @param fromNode the start node of the transition
     * @param toNode   the end node of the transition
     * @throws WorkflowException if a node is null or the nodes belong to different process definitions
     */
    public TransitionImpl(String p_name, NodeImpl fromNode, NodeImpl toNode) throws WorkflowException {
        super(p_name);
        m_from = fromNode;
        m_to = toNode;
        // Both nodes must be non-null before their process definitions are compared.
        if ((m_to == null) || (m_from == null)) {
            throw new WorkflowException("Either To or From node oftransition " + p_name + " is null");
        }
        // Process definitions are compared by identity, not equals.
        if (m_from.getProcessDefinition() != m_to.getProcessDefinition()) {
            throw new WorkflowException("Nodes of transition " + p_name + " have different process definitions");
        }
        setProcessDefinition(m_from.getProcessDefinition());
    } // constructor

    private NodeImpl m_from;
    private NodeImpl m_to;

    // implements Transition
    public Node getFrom() {
        return m_from;
    }

    // implements Transition
    public Node getTo() {
        return m_to;
    }

    /**
     * removes all references to nodes and the process definition
     */
    public void disconnectFromNodes() {
        m_from = null;
        m_to = null;
        setProcessDefinition(null);
    }

    /**
     * Returns true if the two transitions are connecting same nodes.
     *
     * @param p_to the object to compare with
     * @return boolean, true if connecting same nodes, other wise false.
     */
    public boolean equals(Object p_to) {
        // Equality depends only on the identity of the two endpoint nodes; the name is ignored.
        // Two differently named transitions between the same nodes are equal.
        return (p_to instanceof TransitionImpl) && (((TransitionImpl) p_to).getFrom() == this.getFrom()) && (((TransitionImpl) p_to).getTo() == this.getTo());
    } // equals()

    /**
     * Overrides {@link Object#hashCode()}
     */
    public int hashCode() {
        // This is consistent with equals because it uses the same endpoints. Call it only while
        // both nodes are set, since disconnectFromNodes clears them.
        return getFrom().hashCode() ^ (31 * getTo().hashCode());
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append("    ");
        l_xml.append("<");
        l_xml.append("transition");
        l_xml.append(XmlParsingTreeImpl.constructAttribute("name", WorkflowUtils.escapeXml(getName())));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("from_node", WorkflowUtils.escapeXml(getFrom().getName())));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("to_node", WorkflowUtils.escapeXml(getTo().getName())));
        l_xml.append("/>\n");
        return l_xml.toString();
    }

    /**
     * Parses XML from XmlParsingTree and constructs Transition
     *
     * @param p_xmlTree           parsing tree from where the XML is parsed
     * @param p_def               where transition shoudl be created
     * @param p_optionalTransition will be transition flagged as optional?
     * @throws WorkflowException if an error occurs
     */
    public static void parseFromXml(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def, boolean p_optionalTransition) throws WorkflowException {
        String l_transitionName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("name"));
        String l_nodeFromName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("from_node"));
        String l_nodeToName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute("to_node"));

        // Both endpoint names are required. The transition name may be empty.
        if (l_nodeFromName.equals("") || l_nodeToName.equals("")) {
            throw new WorkflowException("Either From Node or To Node is missing or has empty name in XML definition " + "of transition '" + l_transitionName + "'");
        }

        Node l_nodeFrom = p_def.getNode(l_nodeFromName);
        Node l_nodeTo = p_def.getNode(l_nodeToName);
        if (l_nodeFrom == null) {
            throw new WorkflowException("While parsing XML: Transition '" + l_transitionName + "' defines the From Node (" + l_nodeFromName + ") that does not exist in process" + " definition " + p_def.getName());
        }
        if (l_nodeTo == null) {
            throw new WorkflowException("While parsing XML: Transition '" + l_transitionName + "' defines the To Node (" + l_nodeToName + ") that does not exist in process" + " definition " + p_def.getName());
        }
        NodeImpl nodeFrom = (NodeImpl) l_nodeFrom;
        // The transition is created through the source node, so node-specific rules apply, such as
        // a start node allowing only one leaving transition.
        nodeFrom.makeTransitionToNode(l_nodeTo, l_transitionName);
        // Only a join node can mark a transition optional. When the check fails, the transition
        // has already been created before the exception is thrown.
        if (p_optionalTransition) {
            if (l_nodeTo instanceof JoinNodeImpl) {
                ((JoinNodeImpl) l_nodeTo).setTransitionOptional(l_transitionName);
            } else {
                throw new WorkflowException("While parsing XML: To Node (" + l_nodeToName + ") of optional transition '" + l_transitionName + "' is not a JoinNode");
            }
        }
    } // parseFromXml
} // class TransitionImpl
