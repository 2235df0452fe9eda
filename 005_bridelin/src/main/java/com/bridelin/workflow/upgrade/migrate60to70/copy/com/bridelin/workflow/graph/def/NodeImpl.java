package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/** General implementation of one node in the graph
 * One class can represent every node in the graph, i.e. all has same attributes*/
public abstract class NodeImpl extends GraphElementImpl implements Node {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/NodeImpl.java#4 $");
    }
    /**
     * Constructor
     * @param p_name - name of node
     * @param p_definition - process definition to which node belongs
     * @throws WorkflowException
     */
    public NodeImpl(String p_name, 
                    ProcessDefinition p_definition) throws WorkflowException {
        super(p_name);
        //there can not be two nodes with the same name in one process definition
        Node[] l_nodes = p_definition.getNodes();
        for (int i = 0; i < l_nodes.length; i++) {
            if (l_nodes[i].getName().equals(p_name)) {
                throw new WorkflowException("Process definition " + 
                                            p_definition.getName() + " already contains " + 
                                            "node with name " + p_name);
            }
        }
        setProcessDefinition(p_definition);
    }

    public NodeImpl(XmlParsingTreeImpl p_xmlTree, 
                    ProcessDefinition p_def) throws WorkflowException {
        // The name is read from the "name" attribute, so the name and uniqueness checks run before
        // the element name is checked.
        this(p_xmlTree.getAttribute("name"), p_def);
        if (!p_xmlTree.getElementName().equals("node")) {
            throw new WorkflowException("NodeImpl constructor was" + 
                                        " called with active node element other than <" + 
                                        "node" + ">");
        }
    }

    /** generates the new name for next leaving transition
     * there are many leaving transitions, there can not be generated
     * one name for them all, so they are generated from trans_+number
     * @return String - name for next leaving transition
     * @throws WorkflowException
     */
    public String generateNextLeavingTransitionName() throws WorkflowException {
        //all the leaving transitions have the name started with TRANS_PREFIX
        int i = 0;
        for ( ; (i < Integer.MAX_VALUE) && 
        hasLeavingTransition(TRANS_PREFIX + i); i++);
        // Reached only if every index up to Integer.MAX_VALUE is taken.
        if (hasLeavingTransition(TRANS_PREFIX + 
                                 i)) {
            throw new WorkflowException("Too many leaving transitions");
        }
        return TRANS_PREFIX + i;
    }

    /** If the exactly one transition from p_node to this node exists, it 
     * returns its transition
     * @param p_node - from which the searched transition should lead
     * @return Transition -the searched transition
     */
    public Transition getArrivingTransitionFromNode(Node p_node) {
        Transition[] l_transitions = getArrivingTransitions();
        for (int i = 0; i < l_transitions.length; i++) {
            // Compares by identity, and returns the first match in name order.
            if (l_transitions[i].getFrom() == p_node) {
                return l_transitions[i];
            }
        }
        //return null if there exists no transition fourm p_node to this one
        return null;
    }

    /** Arriving transitions can be many, to this node there can be many arriving
     * transitions. This method returns all of them in sorted array
     * @return Transition[] - the array of arriving transitions
     */
    public Transition[] getArrivingTransitions() {
        // Builds a new sorted array on each call, so a caller may change it without touching
        // m_intrans.
        Transition[] l_transitions = new Transition[m_intrans.size()];
        l_transitions = (Transition[])m_intrans.toArray(l_transitions);
        //all arriving transitions have to be ordered
        Arrays.sort(l_transitions);
        //return ordered list
        return l_transitions;
    }

    /** Returns one leaving transition, that is named p_name
     * @param p_name - name of searched transition
     * @return Transition - the transition we are looking for, null if not found
     */
    public Transition getLeavingTransition(String p_name) {
        Transition[] l_transitions = getLeavingTransitions();
        for (int i = 0; i < l_transitions.length; i++) {
            if (l_transitions[i].getName().equals(p_name)) {
                return l_transitions[i];
            }
        }
        return null;
    }

    /** Leaving transitions from node, may be more, they are stored in hash map
     * This returns sorted array of them
     * @return Transition[]
     */
    public Transition[] getLeavingTransitions() {
        Transition[] l_transitions = new Transition[m_outtrans.size()];
        // Keys are transition names, so leaving transition names are unique per node.
        Collection l_collection = m_outtrans.values();
        l_transitions = (Transition[])l_collection.toArray(l_transitions);
        Arrays.sort(l_transitions);
        return l_transitions;
    }

    /** returns leaving transition to known node
     * Exactly one transition from this node to searched one exist
     * @param p_node - node, to which the leaving transition should lead
     * @return Transition - the searched transition
     */
    public Transition getLeavingTransitionToNode(Node p_node) {
        Transition[] l_transitions = getLeavingTransitions();
        for (int i = 0; i < l_transitions.length; i++) {
            if (l_transitions[i].getTo() == p_node) {
                return l_transitions[i];
            }
        }
        //return null if there exists no transition from this node to p_node
        return null;
    }

    /** returns the number of leaving transitions
     * @return int
     */
    public int getNumberOfLeavingTransitions() {
        return getLeavingTransitions().length;
    }

    /** returns number of leaving and arriving transitions
     * @return int - number of transitions
     */
    public int getNumberOfTransitions() {
        return (getLeavingTransitions().length + 
                getArrivingTransitions().length);
    }

    /** returns the array of predecessor nodes, each node only once
     * the method returns only single list of the source nodes of all arriving nodes
     * If in process definition are some nodes with leaving and arriving
     * transitions have different process definition, it throws exception
     * This condition should never occur, but it has to be ensured to avoid 
     * unsoundness in transitions
     * @return Node[] - sorted array of predecessor nodes
     * @throws WorkflowException
     */
    public Node[] getPredecessorNodes() throws WorkflowException {
        Transition[] l_transitions = getArrivingTransitions();
        HashSet l_nodeSet = new HashSet();
        for (int i = 0; i < l_transitions.length; i++) {
            Node l_node = l_transitions[i].getFrom();
            // Assumes that every node and transition in the graph is a NodeImpl or TransitionImpl;
            // another implementation would cause a ClassCastException.
            if (((NodeImpl)l_node).getProcessDefinition() != 
                getProcessDefinition()) {
                throw new WorkflowException("Node " + getName() + 
                                            " has not the same Process Definition " + 
                                            "as its predecessor node " + 
                                            l_transitions[i].getFrom().getName());
            }
            if (((TransitionImpl)l_transitions[i]).getProcessDefinition() != 
                getProcessDefinition()) {
                throw new WorkflowException("Node " + getName() + 
                                            " has not the same parent as its transition");
            }

            // The set drops repeated source nodes, and sorting then orders them by name.
            l_nodeSet.add(l_node);
        }
        Node[] l_nodes = new Node[l_nodeSet.size()];
        l_nodes = (Node[])l_nodeSet.toArray(l_nodes);
        Arrays.sort(l_nodes);
        return l_nodes;
    }

    /** returns the array of succesor nodes, each node only once
     * the method returns only single list of the destination nodes of all leaving
     * nodes.
     * @return sorted array of succcesor nodes
     * @throws WorkflowException if a successor node has a different process definition
     */
    public Node[] getSuccessorNodes() throws WorkflowException {
        Transition[] l_transitions = getLeavingTransitions();
        HashSet l_nodeSet = new HashSet();
        for (int i = 0; i < l_transitions.length; i++) {
            Node l_node = l_transitions[i].getTo();
            if (((NodeImpl)l_node).getProcessDefinition() != 
                getProcessDefinition()) {
                throw new WorkflowException("Node " + getName() + 
                                            " has not the same Process Definition " + 
                                            "as its predecessor node " + 
                                            l_transitions[i].getFrom().getName());
            }
            l_nodeSet.add(l_node);
        }
        Node[] l_nodes = new Node[l_nodeSet.size()];
        l_nodes = (Node[])l_nodeSet.toArray(l_nodes);
        Arrays.sort(l_nodes);
        return l_nodes;
    }

    /** Checks whether defined transition exists
     * @param p_name - name of searched transition
     * @return true if searched leaving transition exists
     */
    public boolean hasLeavingTransition(String p_name) {
        Transition[] l_transitions = getLeavingTransitions();
        for (int i = 0; i < l_transitions.length; i++) {
            if (l_transitions[i].getName().equals(p_name)) {
                return true;
            }
        }
        return false;
    }

    /** checks whether some returned transition is leaving or not.
     * If the transition is nor leaving or arriving - exception is thrown as
     * it should never occur (this depends on the way the graph is built)
     * @param p_transition
     * @return boolean
     */
    public boolean isLeavingTransition(Transition p_transition) throws WorkflowException {
        //the returned transtion is arriving or leaving transition, looks 
        //at leaving and speares time
        if (m_outtrans.containsValue(p_transition)) {
            return true;
        } else {
            if (p_transition == null) {
                throw new WorkflowException("Searched transition is null");
            } else {
                if (!m_intrans.contains(p_transition)) {
                    throw new WorkflowException("Searched transition " + 
                                                p_transition.getName() + " is " + 
                                                "neither among arriving " + 
                                                "nor leaving transitions of node " + getName());
                }
            }
        }
        return false;
    }

    /** Makes transition to new node
     * This constructs new leaving transition with a generated name
     * and connects it to p_node
     * @param p_node - the node you want to connect
     * @return Node - node, to which was made transition (the same as given parameter
     * for fast work with pointers
     * @throws WorkflowException
     */
    public Node makeTransitionToNode(Node p_node) throws WorkflowException {
        // A null name makes the two-argument overload generate a name.
        return makeTransitionToNode(p_node, null);
    }

    /** Makes transition to new node with defined transition name
     * This constructs new leaving transition and connects it to p_node
     * @param parameter p_node - the node you want to connect
     * @param parameter p_name - the name of the transition
     * @return Node - node, to which was made transition
     * @exception WorkflowException - now thrown if the transition to p_node already exists
     */
    public Node makeTransitionToNode(Node p_node, 
                                     String p_name) throws WorkflowException {
        Transition[] l_transitions = getLeavingTransitions();
        for (int i = 0; i < l_transitions.length; i++) {
            // Only one transition may go from this node to a given node, whatever its name.
            if (l_transitions[i].getTo() == p_node) {
                throw new WorkflowException("Trying to add more than one transition from node " + 
                                            getName() + " to node " + p_node.getName());
            }
        }
        // A start node never receives an arriving transition.
        if (p_node.equals(getProcessDefinition().getStartNode())) {
            throw new WorkflowException("Trying to add transition '" + p_name + 
                                        "' incoming to start node " + 
                                        p_node.getName() + "'");
        }
        if ((p_name == null) || (p_name.equals(""))) {
            // The generated name has the form source_target_trans_N. For example, a node "a" with
            // no leaving transitions linking to "b" gives "a_b_trans_0".
            p_name = 
                    getName() + "_" + p_node.getName() + "_" + generateNextLeavingTransitionName();
        }
        // The generated name is checked too, so a clash with a hand-given name is still refused.
        for (int i = 0; i < l_transitions.length; i++) {
            if (l_transitions[i].getName().equals(p_name)) {
                throw new WorkflowException("Transition name " + 
                                            p_name + 
                                            " is not unique among leaving transitions" + 
                                            " of node " + getName());
            }
        }
        TransitionImpl l_transition = new TransitionImpl(p_name, this, (NodeImpl)p_node);
        // The transition is stored here first, then added to the target. If the target refuses it,
        // this node keeps the entry.
        m_outtrans.put(p_name, l_transition); 
        ((NodeImpl)p_node).addArrivingTransition(l_transition);
        return p_node;
    }
    
    /** remove all transitions attached to this node from and thru the graph
     details: remove all arriving transitions from and thru graph
     every transition keeps pointers to the beginning and ending nodes, when 
     removing some transition, the former nodes have to be fixed - they are no
     longer connected to node they pointed to
     remove all leaving transitions from and thru graph
     * @throws WorkflowException
     */
    public void removeAllTransitions() throws WorkflowException {
         //remove all arriving transitions from this (node that is just deleting (replacing)) node
        Transition[] l_transitions =  new Transition[m_intrans.size()];
        l_transitions = (Transition[])m_intrans.toArray(l_transitions);
        for (int i = 0; i < l_transitions.length; i++) {
            removeTransition(l_transitions[i]);
        }
        //remove all leaving transitions from this (node that is just deleting (replacing)) node
        l_transitions = new Transition[m_outtrans.size()];
        l_transitions = (Transition[])m_outtrans.values().toArray(l_transitions);
        for (int i = 0; i < l_transitions.length; i++) {
            removeTransition(l_transitions[i]);
        }
    }

    /** redirect all arriving transitions from this node (node that is soon deleted)
     * to p_node (node by which this node will be replaced) - when some node 
     * is deleted and its transitions are all removed, all arriving transitions 
     * remain unsoundness - their beginnings lie in some nodes, but ending is 
     * gone - this method serves to fix that
     * @param parameter p_node - the node you want to connect
     * @throws WorkflowException
     */
    public void redirectArrivingTransitionsToNode(Node p_node) throws WorkflowException {
        // redirect all arriving transitions to node by which this node (thru this method)
        // is going to be replaced
        Transition[] l_transitions = getArrivingTransitions();
        //lets start to redirect all arriving transitions, that come to this node,
        //to the new (replacing) node
        for (int i = 0; i < l_transitions.length; i++) {
            Transition l_currentTrans = l_transitions[i];
            //save name of current transition
            String l_transName = l_currentTrans.getName();
            //get the source node, form where the current transition leads to deleted node
            Node l_from = l_currentTrans.getFrom();
            //remove the transition from source node
            l_from.removeTransition(l_currentTrans);
            //create new transition on place of current arriving transition
            //that was the transition to the deleted node
            l_from.makeTransitionToNode(p_node, l_transName);
        }
    }

    /** remove one transition from and thru graph
     * every transition keeps pointers to the beginning and ending nodes, when 
     * removing some transition, the former nodes have to be fixed - they are no
     * longer connected to node they pointed to
     * @param p_transition transition we want to remove
     * @throws WorkflowException - if the transition we want to delete is not connected
     * to this node, exception is thrown
     */
    public void removeTransition(Transition p_transition) throws WorkflowException {
        //first check whether the deleted transition is a transition connected to this node
        //if it is not, exception is thrown
        try {
            // Used only to check membership; it throws when the transition is attached to neither
            // side.
            isLeavingTransition(p_transition);
        } catch (WorkflowException e) {
            throw new WorkflowException("Trying to remove a transition not connected to this node");
        }
        //set null process definition to the deleted transition - indicates, that
        //the transaction should not be involved in graph
        ((TransitionImpl)p_transition).setProcessDefinition(null);
        //find out, whether the node is leaving or arriving transition,
        //by default arriving transition is taken
        if (isLeavingTransition(p_transition) == true) {
            //disconnect the end node intern
            ((NodeImpl)p_transition.getTo()).removeTransitionLocally(p_transition);
        } else {
            //arriving transtion => end node is 'this', start node is 'to be advised'
            //disconnect the start node intern
            ((NodeImpl)p_transition.getFrom()).removeTransitionLocally(p_transition);
        }
        //disconnect intern
        removeTransitionLocally(p_transition);
        ((TransitionImpl)p_transition).disconnectFromNodes();
    }

    /** validates a graph
     * @return a message, if "", then everything is ok
     */
    public String validate() {
        String l_message = super.validate();
        if (!l_message.equals("")) {
            return l_message;
        }
        //Essentials of the node are checked, so the node is atomic-consistent
        return l_message;
    }

    /** returns xml representation of node
     * @param p_type
     * @param p_closeTag - whether the node element is closed
     * @return the xml string
     */
    public String saveToXmlString(String p_type, 
                                  boolean p_closeTag) {
        // When p_closeTag is false the element is left open for a subclass to add attributes and
        // close it.
        StringBuffer l_xml = new StringBuffer();
        l_xml.append("    ");
        l_xml.append("<");
        l_xml.append("node");
        l_xml.append(XmlParsingTreeImpl.constructAttribute("name", 
                                                           WorkflowUtils.escapeXml(getName())));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("type", 
                                                           WorkflowUtils.escapeXml(p_type)));
        if (p_closeTag) {
            l_xml.append("/>\n");
        }
        return l_xml.toString();
    }

    /** removes this transition from arriving transitions, or (based on the name)
     * from leaving transitions
     */
    protected void removeTransitionLocally(Transition p_transition) throws WorkflowException {
        //remove the transition from arriving transitions
        if (m_intrans.remove(p_transition) != true) {
            //p_transition in not among arriving transitions
            m_outtrans.remove(p_transition.getName());
        }
    }
    
    /**
     * Adds the arriving transition. Should be called from makeTransitionToNode
     * @param p_transition New arriving transition
     * @throws WorkflowException If new arriving transition has different destination node
     */
    private void addArrivingTransition(TransitionImpl p_transition) throws WorkflowException {
        // Keeps the rule that every arriving transition ends at this node.
        if (p_transition.getTo() != this) {
            throw new WorkflowException("Arriving transition (" + 
                                        p_transition.getName() + ") should have end node: " + 
                                        getName() + ", but has: " + p_transition.getTo().getName());
        } else {
            m_intrans.add(p_transition);
        }
    }

    private HashMap m_outtrans = new HashMap(); //TransitionImpl
    private HashSet m_intrans = new HashSet();
    private static final String TRANS_PREFIX = "trans_";
}
