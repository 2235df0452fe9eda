package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.HashSet;
import java.util.Iterator;

/**
 * implementation of graph join node. Joins several execution branches to one continuous
 * execution sequence.
 */
public class JoinNodeImpl extends NodeImpl
                          implements JoinNode
{

  /**
   * constructor of join node, it just passes the parameters to its parent NodeImpl
   * @param p_name name of the join node
   * @param p_definition process definition the join node belongs to
   * @throws WorkflowException
   */
  public JoinNodeImpl(String p_name, ProcessDefinition p_definition)
       throws WorkflowException
  {
    super(p_name,p_definition);
  }

  public JoinNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
      throws WorkflowException 
    {
        super(p_xmlTree, p_def);
    }
  
  /**
   * jouns may synchronize execution branches in several different ways - it can wait until all 
   * or some of its branches are finished. '''optional''' branches are not necessary to be completed
   * for this join node to continue. This method tells if the transition with the input name connected
   * to this join node is '''optional'''
   * @param p_transitionName
   * @return
   */
  public boolean isTransitionOptional(String p_transitionName){
    // The set holds transition names, not Transition objects. The search is linear even though a
    // HashSet could answer contains directly.
    if(m_optional!=null){
      Iterator l_it = m_optional.iterator();
      while(l_it.hasNext()){
        String l_transitionName=(String)l_it.next();
        if(l_transitionName.equals(p_transitionName))return true;
      }
    }
    return false;
  }
  /**
   *  executed user can set whcihc transitions are optional and which are not for passing the join 
   *  node. Optional transitions are not necessary to be finished to continiue execution after join node.
   * @param p_transitionName transition name marked as optional
   * @throws WorkflowException
   */
  public void setTransitionOptional(String p_transitionName)
    throws WorkflowException
  {
    // Only names of transitions that currently arrive at this node can be marked optional. The
    // name is copied from the transition itself.
    Transition[] l_transitions = getArrivingTransitions();
    for(int i=0; i<l_transitions.length; i++)
      if(l_transitions[i].getName().equals(p_transitionName)){
        m_optional.add(l_transitions[i].getName());;
        return;
      }
    throw new WorkflowException("While setting optional transition "
                                +p_transitionName+", this transition was not found between arriving "
                                +"transitions to node "+getName());
  }
  /**
   * Only arriving transitions whose names are in the optional set are counted, so names left over
   * from removed transitions are not included.
   */
  public int getNumberOfOptionalTransitions(){
    Transition[] l_trans = getArrivingTransitions();
    int l_res = 0;
    for(int i=0; i<l_trans.length; i++){
      if(isTransitionOptional(l_trans[i].getName()))l_res++;
    }
    return l_res;
  }

  public Transition[] getOptionalTransitions(){
    // m_optional holds transition names, so the transitions are taken from the arriving ones
    Transition[] l_arriving = getArrivingTransitions();
    // The array is sized by the same predicate that fills it below, so every slot is filled. The
    // order follows the sorted arriving transitions.
    Transition[] l_transitions = new Transition[getNumberOfOptionalTransitions()];
    int l_index = 0;
    for(int i=0; i<l_arriving.length; i++){
      if(isTransitionOptional(l_arriving[i].getName()))l_transitions[l_index++] = l_arriving[i];
    }
    return l_transitions;
  }
  /**
   * overrides the method of parent class to disable 2 outcoming branches from single node, 
   * because it could cause unexpected behaviuor 
   * @see NodeImpl
   */
  public Node makeTransitionToNode(Node p_node, String p_name)
    throws WorkflowException
  {
    // A join merges its branches into one sequence, so it may have at most one leaving transition.
    if(getLeavingTransitions().length>0)
      throw new WorkflowException("Trying to add more than one"
          +"transition to join node "+getName());
    return super.makeTransitionToNode(p_node, p_name);
  }

	public String saveToXmlString()
	{
		StringBuffer l_xml = new StringBuffer();
		l_xml.append(super.saveToXmlString("JOIN_N", true));
		return l_xml.toString();
	}

	/**
	 * Remove transition in the join node. Can remove only arriving and optional 
	 * transitions.
	 * @param p_transition
	 * @throws WorkflowException
	 */
	protected void removeTransitionLocally(Transition p_transition)
	throws WorkflowException
	{
		// The direction has to be read before the parent removes the transition, because
		// isLeavingTransition throws once the transition is no longer connected.
		boolean l_isLeaving = isLeavingTransition(p_transition);
		super.removeTransitionLocally(p_transition);
		if(!l_isLeaving)m_optional.remove(p_transition.getName());
	}
  private HashSet m_optional = new HashSet();
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/JoinNodeImpl.java#9 $");
  }
}
