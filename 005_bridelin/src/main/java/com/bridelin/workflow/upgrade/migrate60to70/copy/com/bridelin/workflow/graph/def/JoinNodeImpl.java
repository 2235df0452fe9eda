package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A join node has at most one leaving transition, and it keeps a set of names of arriving
 * transitions that are marked optional.
 */
public class JoinNodeImpl extends NodeImpl implements JoinNode {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/JoinNodeImpl.java#4 $");
    }
    public JoinNodeImpl(String p_name, 
                        ProcessDefinition p_definition) throws WorkflowException {
        super(p_name, p_definition);
    }

    public JoinNodeImpl(XmlParsingTreeImpl p_xmlTree, 
                        ProcessDefinition p_def) throws WorkflowException {
        super(p_xmlTree, p_def);
    }

    /**
     * Checks, whether the given incoming transition is optional
     */
    public boolean isTransitionOptional(String p_transitionName) {
        // A name not in the set, or a null name, gives false.
        if (m_optional != null) {
            Iterator l_it = m_optional.iterator();
            while (l_it.hasNext()) {
                String l_transitionName = (String)l_it.next();
                if (l_transitionName.equals(p_transitionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the transition with the given name as optional
     */
    public void setTransitionOptional(String p_transitionName) throws WorkflowException {
        Transition[] l_transitions = getArrivingTransitions();
        //makes sure that the transition is actually attached to this node
        for (int i = 0; i < l_transitions.length; i++) {
            if (l_transitions[i].getName().equals(p_transitionName)) {
                m_optional.add(l_transitions[i].getName());
                return;
            }
        }
        //throw exception if transition was not found
        throw new WorkflowException("While setting optional transition " + 
                                    p_transitionName + 
                                    ", this transition was not found between arriving " + 
                                    "transitions to node " + getName());
    }

    /**
     * returns the number of optional transitions
     */
    public int getNumberOfOptionalTransitions() {
        // Counts only names that still belong to arriving transitions, so a stale name left in
        // m_optional is not counted.
        Transition[] l_trans = getArrivingTransitions();
        int l_res = 0;
        for (int i = 0; i < l_trans.length; i++) {
            if (isTransitionOptional(l_trans[i].getName()) == true) {
                l_res++;
            }
        }
        return l_res;
    }

    /**
     * Returns all optional transitions
     * @return Transition[]
     */
    public Transition[] getOptionalTransitions() {
        //m_optional holds only names, so the transitions are looked up among arriving ones
        Transition[] l_arriving = getArrivingTransitions();
        ArrayList l_optional = new ArrayList();
        for (int i = 0; i < l_arriving.length; i++) {
            if (isTransitionOptional(l_arriving[i].getName())) {
                l_optional.add(l_arriving[i]);
            }
        }
        Transition[] l_transitions = new Transition[l_optional.size()];
        l_transitions = (Transition[]) l_optional.toArray(l_transitions);
        return l_transitions;
    }

    /**
     * make transition to other node
     * throws WorkflowException if leaving transition is prohibited
     */
    public Node makeTransitionToNode(Node p_node, 
                                     String p_name) throws WorkflowException {
        // A second leaving transition is refused, so a join always has zero or one leaving
        // transition.
        if (getLeavingTransitions().length > 0) {
            throw new WorkflowException("Trying to add more than one" + 
                                        "transition to join node " + getName());
        } else {
            return super.makeTransitionToNode(p_node, p_name);
        }
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("JOIN_N", true));
        return l_xml.toString();
    }

    /**
     * remove transition from this join node locally;
     * if it is an arriving transition, its name is also removed from the
     * optional transitions list
     * @param p_transition 
     * @throws WorkflowException
     */
    protected void removeTransitionLocally(Transition p_transition) throws WorkflowException {
        
        //we need to know whether p_transition is either leaving or arriving
        //transition before it is removed locally
        boolean l_isLeaving = isLeavingTransition(p_transition);
        super.removeTransitionLocally(p_transition);
        if (l_isLeaving == false) {
            // The name is removed from the optional set only when the transition is an arriving one.
            m_optional.remove(p_transition.getName());
        }
    }

    /**
     * Holds transition names only, not Transition objects.
     */
    private HashSet m_optional = new HashSet();
}
