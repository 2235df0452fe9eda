package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Node that merges paths; some incoming transitions can be marked optional, meaning the join may
 * finish without them. Only one leaving transition is allowed.
 */
public class JoinNodeImpl
    extends NodeImpl
    implements JoinNode
{
    //-----------------------------------------------------------------------------------
    //  CONSTRUCTOR
    //-----------------------------------------------------------------------------------

    public JoinNodeImpl(String p_name, ProcessDefinition p_definition)
        throws WorkflowException
    {
        super(p_name, p_definition);
    }

    public JoinNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
        throws WorkflowException
    {
        super(p_xmlTree, p_def);
    }

    //-----------------------------------------------------------------------------------
    //  METHODS
    //-----------------------------------------------------------------------------------

    /**
     * Returns true if the incoming transition does not have to be realized in 
     * order to treat this join node as finished, false otherwise.
     * 
     * @param p_transitionName       name of the transition which is checked
     * @return boolean         true  - transition does not have to be finished
     *                         false - transition has to finished
     */
    public boolean isTransitionOptional(String p_transitionName)
    {
        // m_optional is created at declaration, so this null check never triggers in the code
        // shown.
        if (m_optional != null)
        {
            Iterator l_it = m_optional.iterator();
            while (l_it.hasNext())
            {
                String l_transitionName = (String) l_it.next();
                // Matching is by name only, so a name stays optional as long as it is in the set,
                // even if no arriving transition currently has that name.
                if (l_transitionName.equals(p_transitionName))
                {
                    // we found a name which is equal to the name of
                    // transition p_transitionName, so it is *optional* transition
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets incoming transition as optional.Optional transition is a transition which
     * does not have to be finished in order to treat the join node as finished.
     * 
     * If p_transitionName is not an incoming transition, method throws an 
     * exception.
     * 
     * @param p_transitionName       name of the transition which has to be 
     *                               set as optional
     */
    public void setTransitionOptional(String p_transitionName)
        throws WorkflowException
    {
        // Only arriving transitions can be marked; an unknown name throws below. Marking the same
        // name twice has no further effect because m_optional is a set.
        Transition[] l_transitions = this.getArrivingTransitions();
        for (int i = 0; i < l_transitions.length; i++)
        {
            if (l_transitions[i].getName().equals(p_transitionName))
            {
                m_optional.add(l_transitions[i].getName());
                return;
            }
        }
        throw new WorkflowException("While setting optional transition " +
                                    p_transitionName +
                                    ", this transition was not found between arriving " +
                                    "transitions to node " + this.getName());
    }

    /**
     * Returns the sum of incoming transitions which are set as optional.
     * 
     * @return int    number of incoming transitions which are set as optional
     */
    public int getNumberOfOptionalTransitions()
    {
        // Counts only arriving transitions, so stale names left in m_optional are not counted; for
        // example 3 arriving transitions with 1 marked gives 1.
        Transition[] l_trans = this.getArrivingTransitions();
        int l_res = 0;
        for (int i = 0; i < l_trans.length; i++)
        {
            if (this.isTransitionOptional(l_trans[i].getName()))
            {
                l_res++;
            }
        }
        return l_res;
    }

    /**
     * Return an array of optional transition to this node.
     * If there is not any optional transition this method returns an empty array.
     * 
     * @return array of optional transition
     */
    public Transition[] getOptionalTransitions()
    {
        // m_optional holds names, so collect the matching arriving transitions
        Transition[] l_arriving = this.getArrivingTransitions();
        ArrayList l_optional = new ArrayList();
        for (int i = 0; i < l_arriving.length; i++)
        {
            if (this.isTransitionOptional(l_arriving[i].getName()))
            {
                l_optional.add(l_arriving[i]);
            }
        }
        // Sizing the array from the list gives an empty array, not null, when none are optional.
        Transition[] l_transitions = new Transition[l_optional.size()];
        l_transitions = (Transition[]) l_optional.toArray(
            l_transitions);
        return l_transitions;
    }

    /**
     * A join node may have only one leaving transition.
     * 
     * @param p_node             other node to create transition to
     * @param p_name             name of the new transition
     * @return Node              node returned by the superclass
     */
    public Node makeTransitionToNode(Node p_node, String p_name)
        throws WorkflowException
    {

        // only add if there is no leaving transition from this node yet
        if (this.getLeavingTransitions().length > 0)
        {
            // No space follows "one", so the message reads "onetransition".
            throw new WorkflowException(
                "Trying to add more than one" +
                "transition to join node " + this.getName());
        }

        // we can add transition if program didn't throw an exception yet
        Node l_node = super.makeTransitionToNode(p_node, p_name);
        return l_node;
    }

    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("JOIN_N", true));
        return l_xml.toString();
    }

    protected void removeTransitionLocally(Transition p_transition)
        throws WorkflowException
    {

        // the direction has to be known before the superclass removes the transition
        boolean l_isLeaving = this.isLeavingTransition(p_transition);

        super.removeTransitionLocally(p_transition);

        // The name is dropped from m_optional only when the removed transition was arriving,
        // since the set holds names of arriving transitions.
        if (!l_isLeaving)
        {
            m_optional.remove(p_transition.getName());
        }
    }

    // private attributes
    // names of optional transitions to this join node
    private java.util.HashSet m_optional = new HashSet();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/JoinNodeImpl.java#3 $");
    }

}
