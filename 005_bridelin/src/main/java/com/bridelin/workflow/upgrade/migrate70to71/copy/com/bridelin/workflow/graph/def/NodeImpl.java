package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Represents a base class capable of handling methods that are common for all
 * node classes.
 * 
 * @see StartNodeImpl
 */
public abstract class NodeImpl 
    extends GraphElementImpl
    implements Node
{
    
    /**
     * Creates the node with the given name and given parent process
     * definition.
     *
     * @throws WorkflowException if the process definition already contains
     * a node with the given name.
     */
    public NodeImpl(String p_name, ProcessDefinition p_definition)
        throws WorkflowException
    {
        // The name is handed to the superclass before the duplicate check, so a clash still throws
        // but only after the base part is built.
        super(p_name);

        // Names are compared with equals, so the check is case-sensitive; a null existing node
        // name would throw NullPointerException here.
        Node[] l_nodes = p_definition.getNodes();
            
        for (int i=0;i<l_nodes.length;i++)
        {
            if (l_nodes[i].getName().equals(p_name))
                throw new WorkflowException("Process definition "+
                                            p_definition.getName()+
                                            " already contains "+
                                            "node with name "+p_name);
        }
        // The definition is attached only after the uniqueness check passes; on a clash the node
        // never joins the definition.
        setProcessDefinition(p_definition);
    }

    public NodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
        throws WorkflowException
    {
        // The name check runs before the element-name check, so a duplicate name is reported even
        // for a wrong element.
        this(p_xmlTree.getAttribute("name"), p_def);


        // Only an element named exactly "node" is accepted; the type attribute is not looked at
        // here.
        if (!p_xmlTree.getElementName().equals
            ("node"))
            throw new WorkflowException("NodeImpl constructor was called "+
                                        "with active node element other than <"+
                                        "node"+">");
    }
    
    /**
     * Generates the next leaving transition name. 
     * Searches for the first unique
     * name in a sequence "trans_0", trans_1" etc.
     *
     * @return string with the next unique transition name, never null
     */
    @Override
    public String generateNextLeavingTransitionName()
        throws WorkflowException
    {
        int i = 0;
        // Linear probe from 0 upward; each probe rebuilds and sorts the leaving-transition array,
        // so cost grows quadratically with the number of transitions. With "trans_0" and "trans_1"
        // taken it stops at i = 2 and returns "trans_2".
        for (i=0; i<Integer.MAX_VALUE &&
                 hasLeavingTransition(TRANS_PREFIX+i) ; i++);
        // The loop also stops at i = Integer.MAX_VALUE without testing it, so that last candidate
        // is tested here before giving up.
        if (hasLeavingTransition(TRANS_PREFIX+i))
            throw new WorkflowException("Too many leaving transitions");
        return TRANS_PREFIX+i;
            
    }
    
    /**
     * Returns the transition that goes from the given node to this node.
     *
     * @param p_node the node
     *
     * @return the transition that goes from the given node to this node,
     * or null. Unsynchronized.
     */
    @Override
    public Transition getArrivingTransitionFromNode(Node p_node)
    {
        Transition[] l_transitions = getArrivingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            // Identity comparison: a different Node object that only equals p_node does not match.
            if (l_transitions[i].getFrom()==p_node)
                return l_transitions[i];
        }
        return null;


    }

    /**
     * Returns an array of incoming transitions for this node.
     *
     * @return an array of incoming transitions for this node. Never null.
     * Unsynchronized
     */
    @Override
    public Transition[] getArrivingTransitions()
    {
        // Built from a HashSet, whose order is unspecified; the sort makes the result repeatable.
        Transition[] l_transes = 
            m_intrans.toArray(new Transition[m_intrans.size()]);
        // Sorted by transition name, then by source node name, because arriving names are unique
        // only per source node.
        Arrays.sort(l_transes, new TransitionComparator());
        return l_transes;
    }

    /**
     * Returns the leaving transition with the given name.
     *
     * @param p_name the name
     *
     * @return a leaving transition with the given name. If this node has no
     * such transition, returns null, never throws an exception. Unsynchronized.
     */
    @Override
    public Transition getLeavingTransition(String p_name)
    {
        Transition[] l_transitions = getLeavingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            if (l_transitions[i].getName().equals(p_name))
                return l_transitions[i];
        }
        return null;
    }
    
    /**
     * Returns an array of all the leaving transitions. 
     * The array is created ad-hoc.
     *
     * @return an array of all the leaving transitions. Never null.
     * Unsynchronized.
     */
    @Override
    public Transition[] getLeavingTransitions()
    {
        Collection<Transition> l_outtransColl = m_outtrans.values();
        Transition[] l_outtrans = 
            l_outtransColl.toArray(new Transition[l_outtransColl.size()]);
        // Natural ordering, so Transition implementations must be Comparable or this throws
        // ClassCastException.
        Arrays.sort(l_outtrans);
        return l_outtrans;
    }

    /**
     * Returns a leaving transition that goes to the given node.
     *
     * @param p_node the node
     *
     * @return a leaving transition that goes to the given node, or null.
     * Unsynchronized.
     */
    @Override
    public Transition getLeavingTransitionToNode(Node p_node)
    {
        Transition[] l_transitions = getLeavingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            if (l_transitions[i].getTo()==p_node)
                return l_transitions[i];
        }
        return null;
    }
    
    /**
     * Returns the number of leaving transitions.
     *
     * @return the number of leaving transitions
     */
    @Override
    public int getNumberOfLeavingTransitions()
    {
        return getLeavingTransitions().length;
    }

    /**
     * Returns the number of arriving and leaving transitions.
     *
     * @return the number of arriving and leaving transitions
     */
    @Override
    public int getNumberOfTransitions()
    {
        // A self-loop is counted twice, once as leaving and once as arriving.
        return getLeavingTransitions().length+
            getArrivingTransitions().length;
    }


    /**
     *  Returns an array of all the nodes that are (direct) predecessor nodes
     * in the process definition. 
     * First throws an exception if it can determine that
     * some predecessor node is not in the same process definition.
     */
    @Override
    public Node[] getPredecessorNodes()
        throws WorkflowException
    {
        Transition[] l_transitions = getArrivingTransitions();

        // The set collapses several transitions from the same node into one entry.
        HashSet l_nodeSet = new HashSet();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            Node l_node = l_transitions[i].getFrom();
            // Casting assumes every node is a NodeImpl; any other Node type throws
            // ClassCastException.
            if (((NodeImpl)l_node).getProcessDefinition() != 
                this.getProcessDefinition())
                throw  new WorkflowException("Node "+getName()+
                                             " has not the same "+
                                             "Process Definition "+
                                             "as its predecessor node "+
                                             l_transitions[i].getFrom().
                                             getName());
            if (((TransitionImpl)l_transitions[i]).getProcessDefinition()
                != this.getProcessDefinition())
                throw  new WorkflowException("Node "+getName()+
                                             " has not the same "+
                                             "parent "+
                                             "as its transition");
            l_nodeSet.add(l_node);
        }
        Node[] l_nodes = new Node[l_nodeSet.size()];
        l_nodes = (Node[])(l_nodeSet.toArray(l_nodes));
        // Natural ordering, so Node implementations must be Comparable.
        Arrays.sort(l_nodes);
        return l_nodes;
    }
    
    /**
     * Returns an array of all the nodes that are (direct) successor nodes
     * in the process definition.
     * First throws an exception if it can determine that
     * some successor node is not in the same process definition.
     * Unsynchronized.
     */
    @Override
    public Node[] getSuccessorNodes()
        throws WorkflowException
    {
        Transition[] l_transitions = getLeavingTransitions();

        HashSet l_nodeSet = new HashSet();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            Node l_node = l_transitions[i].getTo();
            // The message says "predecessor" and names the source node, which is this node,
            // although the failing node is the successor.
            if (((NodeImpl)l_node).getProcessDefinition() != 
                this.getProcessDefinition())
                throw  new WorkflowException("Node "+getName()+
                                             " has not the same "+
                                             "Process Definition "+
                                             "as its predecessor node "+
                                             l_transitions[i].getFrom().
                                             getName());
            l_nodeSet.add(l_node);
        }
        Node[] l_nodes = new Node[l_nodeSet.size()];
        l_nodes = (Node[])(l_nodeSet.toArray(l_nodes));
        Arrays.sort(l_nodes);
        return l_nodes;
    }

    /**
     * Returns true if this node has a leaving transition with given name.
     *
     * @param p_name the name of the leaving transition
     *
     * @return true if this node has a leaving transition with given name
     * Unsynchronized.
     */
    @Override
    public boolean hasLeavingTransition(String p_name)
    {
        Transition[] l_transitions = getLeavingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            if (l_transitions[i].getName().equals(p_name))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the given transition is a leaving transition of this node.
     *
     * @param p_transition the transition to check.
     *
     * @return true if the node is a leaving transition
     * @throws WorkflowException if the given transition is null or neither
     * a leaving nor arriving one.
     */
    @Override
    public boolean isLeavingTransition(Transition p_transition)
        throws WorkflowException
    {
        // A null argument reaches containsValue first, which HashMap allows, so the null check
        // below still applies.
        if (m_outtrans.containsValue(p_transition))
            return true;
        if ( p_transition == null)
            throw new WorkflowException("Searched transition is null");
        // Returns false only when the transition is arriving; unknown transitions throw rather
        // than return false.
        if (!m_intrans.contains(p_transition))
            throw new WorkflowException("Searched transition "+
                                        p_transition.getName()+
                                        " is neither among "+
                                        "arriving nor leaving "+
                                        "transitions of node "+
                                        getName());
        return false;
    }

    
    /**
     * Creates and adds the transition to the given node, with an
     * automatically generated transition name.
     *
     * @param p_node the node to create the transition to (and add 
     *        it as an arriving transition)
     * @return the given node
     *
     * @throws WorkflowException if the transition cannot be created or
     * this node is read-only.
     */
    @Override
    public Node makeTransitionToNode(Node p_node) 
        throws WorkflowException
    {
        checkReadOnly();
        return makeTransitionToNode(p_node, null);
    }
    
    /**
     * Creates and adds the transition to the given node.
     * When the transition name is null or empty, it is generated as
     * <code>&lt;this node name&gt;_&lt;target node name&gt;_trans_N</code>.
     *
     * @param p_node the node to create the transition to
     * @param p_name the name of the transition, may be null
     * @return the given node
     *
     * @throws WorkflowException if a transition to the given node already
     * exists, if the given node is the start node, or if the name is not
     * unique among the other leaving transitions of this node.
     */
    @Override
    public Node makeTransitionToNode(Node p_node, String p_name) 
        throws WorkflowException
    {
        checkReadOnly();
        Transition[] l_transitions = getLeavingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
        {
            if (l_transitions[i].getTo()==p_node)
                throw new WorkflowException("Trying to add more than "+
                                            "one transition from "+
                                            "node "+getName()+
                                            " to node "+
                                            p_node.getName());
        }
        // Checked before naming, so the message may show a null name.
        if (p_node.equals(getProcessDefinition().getStartNode()))
            throw new WorkflowException("Trying to add transition '"+
                                        p_name+
                                        "' incoming to start node "+
                                        p_node.getName()+"'");
        // A generated name looks like "A_B_trans_0" when node A links to node B with no
        // transitions yet.
        if (p_name == null || p_name.equals(""))
        {
            p_name = getName()+"_"+ p_node.getName()+
                "_"+generateNextLeavingTransitionName();
        }
        
        // A generated name can still collide with an explicit name already in use, which throws
        // here.
        for (i=0;i<l_transitions.length;i++)
        {
            if (l_transitions[i].getName().equals(p_name))
                throw new WorkflowException ("Transition name "+p_name
                                             +" is not unique among "+
                                             "leaving transitions of "+
                                             "node "+getName());
        }
        
        TransitionImpl l_transition = new TransitionImpl(p_name, this, 
                                                         (NodeImpl)p_node);
        
        // Stored under its name, so removal later depends on the name not changing.
        m_outtrans.put(p_name, l_transition);

        ((NodeImpl)p_node).addArrivingTransition(l_transition);
        return p_node;
    }


    /**
     * Removes all arriving and leaving transitions.
     *
     * @throws WorkflowException if this node is read-only or a transition
     * cannot be removed.
     *
     * @see #removeTransition
     */
    @Override
    public void removeAllTransitions()
        throws WorkflowException
    {
        checkReadOnly();
        // Work on sorted array copies, because removeTransition changes the underlying collections
        // during the loop.
        Transition[] l_transitions = getArrivingTransitions();
        int i;
        for (i=0;i<l_transitions.length;i++)
            removeTransition(l_transitions[i]);

        l_transitions = getLeavingTransitions();
        for (i=0;i<l_transitions.length;i++)
            removeTransition(l_transitions[i]);
    }
    
    /**
     * Redirects all arriving transitions to the given node.
     * Keeps the old transition name.
     *
     * @param p_node the node to redirect to
     * @throws WorkflowException if the node is read-only
     */
    @Override
    public void redirectArrivingTransitionsToNode(Node p_node) 
        throws WorkflowException
    {
        checkReadOnly();
        Transition[] transArray = getArrivingTransitions();

        // Checked up front so that a refused redirection leaves every transition in place.
        for (Transition l_trans : transArray)
        {
            Transition l_existing = l_trans.getFrom().getLeavingTransitionToNode(p_node);
            if ((l_existing != null && l_existing != l_trans) ||
                p_node.equals(getProcessDefinition().getStartNode()) ||
                (l_trans.getFrom() instanceof ForkNodeImpl && p_node instanceof JoinNodeImpl))
                throw new WorkflowException("Cannot redirect transition "+
                                            l_trans.getName()+" to node "+
                                            p_node.getName());
        }

        for (Transition l_trans : transArray)
        {
            String l_transName = l_trans.getName();
            Node l_from = l_trans.getFrom();
            // Removing before re-creating frees the name, so the old name can be reused; the
            // checks above keep creation from failing after the old transition is gone.
            l_from.removeTransition(l_trans);
            l_from.makeTransitionToNode(p_node, l_transName);
        }
    }
    
    /**
     * Removes the given transition from the node.
     * Depending on whether it is an arriving or leaving transition, it is
     * also removed from the node at its other end. Then it is removed from
     * this node and disconnected from its nodes.
     *
     * @param p_transition the transition to remove.
     *
     * @throws WorkflowException if the transition is not connected to this
     * node, or this node is read-only.
     */
    @Override
    public void removeTransition(Transition p_transition)
        throws WorkflowException
    {
        checkReadOnly();
        try
        {
            // First call only checks membership, turning the specific error into a generic one.
            isLeavingTransition(p_transition);
        }
        catch (WorkflowException e)
        {
            throw new WorkflowException
                ("Trying to remove a transition not connected to this node");
        }

        ((TransitionImpl)p_transition).setProcessDefinition(null);
        // Asked again to choose which end to clean up; for a self-loop it is leaving, and both
        // ends are this node.
        if (isLeavingTransition(p_transition))
        {
            ((NodeImpl)p_transition.getTo()).
                removeTransitionLocally(p_transition);

        }
        else
        {
            ((NodeImpl)p_transition.getFrom()).
                removeTransitionLocally(p_transition);
            
        }
        // Runs for both directions; on a self-loop the first local removal takes it from m_intrans
        // and this one from m_outtrans.
        removeTransitionLocally(p_transition);
        ((TransitionImpl)p_transition).disconnectFromNodes();
    }

    /**
     * Checks the first level of definition correctness.
     *
     * @return non empty string if problems are found
     */
    @Override
    public String validate()
    {
        String l_message = super.validate();
        // Both branches return the same message; an empty string means no problems.
        if (!l_message.equals(""))
            return l_message;

        return l_message;
    }
    
    /**
     * Returns an XML string representation of this object.
     *
     * @param p_type the type of the node
     * @param p_closeTag should be true when no sub-elements are further added
     * to the element. In this case a '/>" termination is added.
     *
     */
    public String saveToXmlString(String p_type, boolean p_closeTag)
    {
        // With p_closeTag false the element stays open for callers to append attributes or a
        // terminator.
        StringBuffer l_xml = new StringBuffer();
        
        l_xml.append("    ");
        l_xml.append("<");
        l_xml.append("node");
        l_xml.append(XmlParsingTreeImpl.
                     constructAttribute("name", 
                                        WorkflowUtils.escapeXml
                                        (getName())));
        l_xml.append(XmlParsingTreeImpl.
                     constructAttribute("type", 
                                        WorkflowUtils.escapeXml
                                        (p_type)));

        if (p_closeTag)
            l_xml.append("/>\n");

        return l_xml.toString();
    }
    
    /**
     * Sets the read-only flag on this node and on all its transitions.
     * @param p_exceptionMessage the message used when a modification
     * is attempted
     */
    @Override
    public void setReadOnly(String p_exceptionMessage)
    {
        super.setReadOnly(p_exceptionMessage);
        
        // Transitions are set read-only from both sides, so a transition shared by two nodes is
        // marked twice.
        for (String l_key : m_outtrans.keySet()) 
        {
            ((TransitionImpl)m_outtrans.get(l_key)).
                setReadOnly(p_exceptionMessage);
        }
        for (Transition l_trans : m_intrans)
        {
            ((TransitionImpl)l_trans).setReadOnly(p_exceptionMessage);
        }
    }

    /**
     * Removes a transition locally (i.e. from the list of leaving, or the list
     * of arriving transitions)
     *
     * @param p_transition the transition to remove
     */
    protected void removeTransitionLocally(Transition p_transition) 
        throws WorkflowException
    {
        // Arriving set is tried first; only on a miss is the leaving map cleared by name.
        if (!m_intrans.remove(p_transition))
            m_outtrans.remove(p_transition.getName());
    }


    /**
     * Orders by name, then source node name; identical name and source compare as equal.
     */
    private static class TransitionComparator
        implements  Comparator<Transition>
    {
        
        @Override
        public int compare(Transition arg0, Transition arg1)
        {
            int l_res = arg0.getName().compareTo(arg1.getName());
            if (l_res == 0)
                l_res = arg0.getFrom().getName().compareTo(arg1.getFrom().getName());
            return l_res ;
        }
    }
    
    /**
     * Adds an arriving transition that ends in this node.
     *
     * @param p_intrans the transition to add
     * @throws WorkflowException if the transition is not ending at this node
     */
    private void addArrivingTransition(TransitionImpl p_intrans)
        throws WorkflowException
    {
        // Identity check against this node object.
        if (p_intrans.getTo() != this)
            throw new WorkflowException("Arriving transition ("+
                                        p_intrans.getName()+
                                        ") should have end node: "+getName()+
                                        ", but has: "+
                                        p_intrans.getTo().getName());
        m_intrans.add(p_intrans);        
    }
            
    /**
     * Keyed by transition name, which enforces name uniqueness among leaving transitions.
     */
    private HashMap<String,Transition> m_outtrans = new HashMap<String,Transition>();

    /**
     * Arriving transitions are kept in a set because names may repeat across different source
     * nodes.
     */
    private HashSet<Transition> m_intrans = new HashSet<Transition>();

    private static final String TRANS_PREFIX = "trans_";

    static 
    {
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/NodeImpl.java#3 $");
    }
}
