package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Transition between two nodes of a process definition.
 */
public class TransitionImpl extends GraphElementImpl implements Transition{

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/TransitionImpl.java#3 $"); }

    /**
     * The constructor uses the parameters to initialize the
     * transition and takes over the ProcessDefinition of the nodes.
     * An exception is thrown when a node parameter is null or the nodes
     * belong to different process definitions.
     * @param p_name - Name of the transition
     * @param fromNode - the from Node
     * @param toNode - the to Node
     */
    public TransitionImpl (String p_name, NodeImpl fromNode, NodeImpl toNode) throws WorkflowException{

        // The name is set in the superclass before the nodes are checked, so a failed check still
        // throws from the constructor.
        super (p_name);
        m_from = fromNode;
        m_to = toNode;
        if( m_to == null || m_from == null)
            throw new WorkflowException("Either To or From node of" + "transition " + p_name +" is null");
        // Compared by reference: both nodes must share the same ProcessDefinition instance, not
        // merely an equal one.
        if( m_from.getProcessDefinition() != m_to.getProcessDefinition())
            throw new WorkflowException("Nodes of transition " + p_name +" have different process definitions");
        setProcessDefinition(m_from.getProcessDefinition());
    }

    public Node getFrom()
    {
        return m_from;
    }

    public Node getTo()
    {
        return m_to;
    }

    /**
     * Disconnects this transition from nodes which it connects. This is done before removing this
     * transition. After this call, this object is broken and cannot be used.
     */
    public void disconnectFromNodes ()
    {
        // After this call, getFrom, getTo, hashCode and saveToXmlString on this object fail or act
        // on nulls.
        m_from = null;
        m_to = null;
        setProcessDefinition (null);
    }

    /**
     * Equality depends only on the identity of the endpoint nodes; the name is ignored, so two
     * differently named transitions between the same pair of nodes are equal.
     */
    public boolean equals (Object p_to) {
        if (p_to instanceof TransitionImpl &&
            ((TransitionImpl)p_to).getFrom () == getFrom () &&
            ((TransitionImpl)p_to).getTo () == getTo ())
            return true;
        return false;
    }

    public int hashCode () {
        // The 31 multiplier keeps A->B and B->A from always hashing the same, which a plain XOR of
        // the two would do.
        return getFrom ().hashCode () ^ (31 * getTo ().hashCode ());
    }

    /**
     * Constructs XML string representing this transition
     */
    public String saveToXmlString ()
    {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append ("    ").append ("<").append ("transition");
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("name", WorkflowUtils.escapeXml(getName ())));
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("from_node", WorkflowUtils.escapeXml(getFrom ().getName())));
        l_xml.append (XmlParsingTreeImpl.constructAttribute ("to_node", WorkflowUtils.escapeXml(getTo ().getName())));
        l_xml.append ("/>\n");
        return l_xml.toString();
    }

    /**
     * Parses transitions from XML tree
     * @param p_xmlTree XML tree at the cursor in Transition tag
     * @param p_def process definition
     * @param p_optionalTransition true when next transition is optional
     * @throws WorkflowException when the XML definition of the transition is invalid
     */
    public static void parseFromXml(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def, boolean p_optionalTransition) throws WorkflowException
    {
        String l_transitionName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("name"));
        String l_nodeFromName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("from_node"));
        String l_nodeToName = WorkflowUtils.unescapeXml(p_xmlTree.getAttribute ("to_node"));
        // Node names are required; an empty transition name is not rejected here.
        if (l_nodeFromName.equals("") || l_nodeToName.equals(""))
            throw new WorkflowException("Either From Node or To "+
                                             "Node is missing or has empty name in XML definition of transition " +
                                             "'" + l_transitionName + "'");

        //construct the transition
        Node l_nodeFrom = p_def.getNode(l_nodeFromName);
        Node l_nodeTo = p_def.getNode(l_nodeToName);
        if (l_nodeFrom == null)
            throw new WorkflowException("While parsing XML: Transition '" +
                                           l_transitionName + "' defines the From Node (" +
                                           l_nodeFromName + ") that does not exist in process definition " +
                                           p_def.getName());
        if (l_nodeTo == null)
            throw new WorkflowException("While parsing XML: Transition '" +
                                                   l_transitionName + "' defines the To Node (" +
                                                   l_nodeToName + ") that does not exist in process definition " +
                                                   p_def.getName());
        ((NodeImpl)l_nodeFrom).makeTransitionToNode(l_nodeTo, l_transitionName);

        // The optional flag is applied only after the transition exists, and it is valid only when
        // the target is a join node; otherwise the transition stays created and the method still
        // throws.
        if (p_optionalTransition)
        {
            if (l_nodeTo instanceof JoinNodeImpl)
                ((JoinNodeImpl)l_nodeTo).setTransitionOptional (l_transitionName);
            else
                throw new WorkflowException("While parsing XML: " +
                                               "To Node (" + l_nodeToName + ") of optional transition '" +
                                               l_transitionName + "' is not a JoinNode");
        }
    }

    private NodeImpl m_from = null;
    private NodeImpl m_to = null;
}
