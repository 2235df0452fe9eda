package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * implementation of graph node. This class is extended by start node, end node, fork node and join node
 * which has functionality of graph node.
 */
public abstract class NodeImpl extends GraphElementImpl
                               implements Node
{
	/**
	 * Compare the two transitions. Use names of the start node and end node in
	 * the comparison.
	 *
	 */
	private static class TransitionComparator implements Comparator<Transition>{

		/**
		 * Orders by source node name, then by target node name, with null sorting first.
		 * Transitions between the same pair of nodes compare as 0.
		 */
		public int compare(Transition p_trans0, Transition p_trans1) {
			String l_trans0FromName = null;
			String l_trans0ToName = null;
			String l_trans1FromName = null;
			String l_trans1ToName = null;

			if (p_trans0 != null){
				if(p_trans0.getFrom() != null && p_trans0.getFrom().getName() != null) l_trans0FromName = p_trans0.getFrom().getName();
				if(p_trans0.getTo() != null && p_trans0.getTo().getName() != null) l_trans0ToName = p_trans0.getTo().getName();
			}
			if (p_trans1 != null){
				if(p_trans1.getFrom() != null && p_trans1.getFrom().getName() != null) l_trans1FromName = p_trans1.getFrom().getName();
				if(p_trans1.getTo() != null && p_trans1.getTo().getName() != null) l_trans1ToName = p_trans1.getTo().getName();
			}

			int l_compareResult = nullSafeCompareStrings(l_trans0FromName, l_trans1FromName);
			if(l_compareResult == 0) l_compareResult = nullSafeCompareStrings(l_trans0ToName, l_trans1ToName);

			return l_compareResult;
		}
	}
	
  /**
   * constructor of graph node, it only checks name-uniqueness of node in its process definition.
   * Then it sets process definition node belongs to.
   * @param p_name name of the node
   * @param p_definition process definition node belongs to
   * @throws WorkflowException
   */
  public NodeImpl(String p_name, ProcessDefinition p_definition)
       throws WorkflowException
  {
    super(p_name);
    // A node name must be unique within its definition. A NullPointerException occurs here if
    // p_definition is null.
    Node[] l_nodes = p_definition.getNodes();
    for(int i=0; i<l_nodes.length; i++){
      if(l_nodes[i].getName().equals(p_name))
        throw new WorkflowException("Process definition "+p_definition.getName()+
                                    " already contains "+"node with name "+p_name);
    }
    // This runs only after all checks pass, so a rejected node is never attached to the
    // definition.
    setProcessDefinition(p_definition);
  }

  public NodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
    throws WorkflowException
  {
      // The name comes from the "name" attribute. The element-name check runs only after the
      // delegated constructor has finished.
      this(p_xmlTree.getAttribute("name"), p_def);
      if (!p_xmlTree.getElementName().equals("node"))
          throw new WorkflowException("NodeImpl constructor was called with active node element other than <node>");
  }

  /**
   * generates the first name of the form trans_<number> not yet used by a leaving transition
   * of this node
   * @return
   * @throws WorkflowException
   */
  public String generateNextLeavingTransitionName() throws WorkflowException {
    int i;
    // Finds the lowest free suffix. With trans_0 and trans_1 taken, the result is "trans_2".
    for(i=0; i<Integer.MAX_VALUE && hasLeavingTransition("trans_"+i); i++);
    // This is reached only when the loop stopped at Integer.MAX_VALUE with that name still taken.
    if(hasLeavingTransition("trans_"+i)){
      throw new WorkflowException("Too many leaving transitions");
    }
    return "trans_"+i;
  }

  /**
   * This method returns a transition connecting this node and its parameter node. Null is returned if
   * no transition is set between this node and parameter node.
   * Implements a method from Node interface.
   * @param p_node other node the resulting transition is connecting to this node.
   * @return transition connecting this node and parameter node. Null is returned if no transition 
   *         is set between this node andparameter node.
   */
  public Transition getArrivingTransitionFromNode(Node p_node){
    Transition[] l_transitions = getArrivingTransitions();
    for(int i=0; i<l_transitions.length; i++)
      if(l_transitions[i].getFrom()==p_node) return l_transitions[i];
    return null;
  }

  /**
   * gets all transitions which are connected to this node and leading to it.
   * Implements a method from Node interface.
   * @return Arriving transitions to this node.
   */
  public Transition[] getArrivingTransitions(){
    // A copy of the set is returned, so callers may remove transitions while iterating over it.
    // The sort by from and to names gives a stable order.
    Transition[] l_transes = m_intrans.toArray(new Transition[m_intrans.size()]);
    Arrays.sort(l_transes, new TransitionComparator());
    return l_transes;
  }

	/**
	 * gets leaving transition with the parameter name.
	 * Implements a method from Node interface.
	 * @param p_name Name of conditional transition searched
	 * @return Leaving transition with parameter name
	 */
	public Transition getLeavingTransition(String p_name){
		Transition[] l_transitions = getLeavingTransitions();
		for(int i=0; i<l_transitions.length; i++)
			if(l_transitions[i].getName().equals(p_name))return l_transitions[i];
		return null;
	}

  /**
   *  gets transitions that are connected to this node and leading away from.
   *  Implements a method from Node interface.
   *  @return Leaving transitions from this node.
   */
public Transition[] getLeavingTransitions()
{
	Collection<Transition> l_outtransColl = m_outtrans.values();
	Transition[] l_outtrans = l_outtransColl.toArray(new Transition[l_outtransColl.size()]);
	// These are sorted by their natural order, which is by transition name, and not with
	// TransitionComparator.
	Arrays.sort(l_outtrans);
	return l_outtrans;
}

public Transition getLeavingTransitionToNode(Node p_node)
{
	Transition [] l_transitions = getLeavingTransitions();
	for (int i = 0; i < l_transitions.length; i++)
	{
	  if (l_transitions[i].getTo() == p_node) 
	  	return l_transitions[i];
	}
	return null;
  }

  /**
   * gets number of leaving transitions, returns result of getLeavingTransitions().length
   * Implements a method from Node interface.
   * @return Number of leaving transitions from this node
   */
  public int getNumberOfLeavingTransitions(){
    return getLeavingTransitions().length;
  }
  public int getNumberOfTransitions(){
    return getLeavingTransitions().length + getArrivingTransitions().length;
  }
  /**
   * gets all predecessor nodes of this node(nodes connected by arriving transitions)
   * @return predecessor nodes
   */
public Node[] getPredecessorNodes()
	throws WorkflowException
{
	Transition[] l_transitions = getArrivingTransitions();
	HashSet l_nodeSet = new HashSet();
	for(int i=0; i<l_transitions.length; i++){
		Node l_node = l_transitions[i].getFrom();
		// Every predecessor and every connecting transition must belong to this node's definition.
		// A transition removed by removeTransition has a null definition and fails this check.
		if(((NodeImpl) l_node).getProcessDefinition()!=getProcessDefinition())
			throw new WorkflowException("Node "+getName()+" has not the same Process Definition as its predecessor node "+l_transitions[i].getFrom().getName());
		if(((TransitionImpl) l_transitions[i]).getProcessDefinition()!=getProcessDefinition())
			throw new WorkflowException("Node "+getName()+" has not the same parent as its transition");
		l_nodeSet.add(l_node);
	}
	Node[] l_nodes = new Node[l_nodeSet.size()];
	l_nodes = (Node[]) l_nodeSet.toArray(l_nodes);
	Arrays.sort(l_nodes);
	return l_nodes;
}

/**
 * gets all sucessor nodes of this node(nodes connected by leaving transitions)
 * @return successor nodes
 */
public Node[] getSuccessorNodes()
	throws WorkflowException
{
	Transition[] l_transitions = getLeavingTransitions();
	HashSet l_nodeSet = new HashSet();
	for(int i=0; i<l_transitions.length; i++){
		Node l_node = l_transitions[i].getTo();
		// Only the successor's definition is checked here, not the transition's.
		if(((NodeImpl) l_node).getProcessDefinition()!=getProcessDefinition())
			throw new WorkflowException("Node "+getName()+" has not the same Process Definition as its predecessor node "+l_transitions[i].getFrom().getName());
		l_nodeSet.add(l_node);
	}
	Node[] l_nodes = new Node[l_nodeSet.size()];
	l_nodes = (Node[]) l_nodeSet.toArray(l_nodes);
	Arrays.sort(l_nodes);
	return l_nodes;
}


	/**
	 * tells whether this node has a leaving transition with parameter name or not.
	 * @param p_name Name of the searched conditional transition.
	 * @return True, if conditional transition with parameter name exists for this node.
	 */
	public boolean hasLeavingTransition(String p_name){
		Transition[] l_transitions = getLeavingTransitions();
		for(int i=0; i<l_transitions.length; i++)
			if(l_transitions[i].getName().equals(p_name))return true;
		return false;
	}

	/**
	 * tells whether the transition leaves this node or arrives to it.
	 * @param p_transition
	 * @return true for a leaving transition, false for an arriving one
	 * @throws WorkflowException the transition is null or not connected to this node
	 */
	public boolean isLeavingTransition(Transition p_transition)
		throws WorkflowException
	{
		// The containment check comes before the null check, so a null argument reaches the throw
		// only because the map holds no null value.
		if(m_outtrans.containsValue(p_transition))
		{
			return true;
		}
		else if(p_transition==null) throw new WorkflowException("Searched transition is null");
		else if(!m_intrans.contains(p_transition)) throw new WorkflowException("Searched transition "+p_transition.getName()+" is neither among arriving nor leaving transitions of node "+getName());
		return false;
	}

	/**
	 * connects two nodes by a transition. This method uses default
	 * transition name - composed of this node name underscore parameter node name underscore
	 * serial number of leaving transition from current node.
	 * Implements a method from Node interface.
	 * @param p_node node connected by the transition to this one by transition leading FROM this node TO the parameter node.
	 * @throws WorkflowException This node is in read-only state
	 * @return Node connected to this one by the new conditional transition leading to that node.
	 */
	public Node makeTransitionToNode(Node p_node)
	throws WorkflowException
	{
		// The read-only check is also repeated by the two-argument overload.
		checkReadOnly();
		return makeTransitionToNode(p_node, null);
	}

	/**
	 * connects two nodes by node with user's name.
	 * Implements a method from Node interface.
	 * @param p_node  node connected by the transition to this one by transition leading FROM this node TO the parameter node.
	 * @param p_name  User's name for connecting transition between this node and parameter node.
	 *                It has to be UNIQUE from other transitions leading from this node.
	 * @throws WorkflowException This node is in read-only state
	 * @return Node connected to this one by the new consitional transition leading to that node.
	 */
	public Node makeTransitionToNode(Node p_node, String p_name)
		throws WorkflowException
	  {
		checkReadOnly();
		Transition[] l_transitions = getLeavingTransitions();
		// At most one transition is allowed from this node to any given target.
		for(int i=0; i<l_transitions.length; i++)
			if(l_transitions[i].getTo()==p_node)throw new WorkflowException("Trying to add more than one transition from node "
					                                                             +getName()+" to node "+p_node.getName());
		// No transition may enter the start node. equals is used here, unlike the identity tests
		// elsewhere.
		if(p_node.equals(getProcessDefinition().getStartNode()))throw new WorkflowException("Trying to add transition '"+p_name+"' incoming to start node "+p_node.getName()+"'");
		// A null or empty name is replaced by a generated one. For nodes a and b this might be
		// "a_b_trans_0".
		if(p_name == null || p_name.equals(""))p_name = getName()+"_"+p_node.getName()+"_"+generateNextLeavingTransitionName();
		for(int i=0; i<l_transitions.length; i++)
			if(l_transitions[i].getName().equals(p_name))throw new WorkflowException("Transition name "+p_name+" is not unique among leaving transitions of node "+getName());
		// The transition is created before it is registered at both ends. The leaving map is keyed
		// by transition name.
		TransitionImpl l_transition = new TransitionImpl(p_name, this, (NodeImpl)p_node);
		m_outtrans.put(p_name, l_transition);
		((NodeImpl)p_node).addArrivingTransition(l_transition);
		return p_node;
	  }

	/**
	 * remove all information this node has about its transitions.
	 * Implements a method from Node interface.
	 * @throws WorkflowException This node is in read-only state
	 */
	public void removeAllTransitions()
		throws WorkflowException
	{
		checkReadOnly();
		// The arrays are copies, so removing transitions inside the loops does not disturb the
		// iteration.
		Transition[] l_transitions = getArrivingTransitions();
		for(int i=0; i<l_transitions.length; i++)removeTransition(l_transitions[i]);

		l_transitions = getLeavingTransitions();
		for(int i=0; i<l_transitions.length; i++)removeTransition(l_transitions[i]);
	}
	
	/**
	 * Redirect all transitions into this node to the parameter node.
	 * @param p_node
	 * @throws WorkflowException This node is in read-only state
	 */
	public void redirectArrivingTransitionsToNode(Node p_node)
	throws WorkflowException
	{
		checkReadOnly();
		Transition[] l_transitions = getArrivingTransitions();
		for(Transition l_trans: l_transitions)
		{
			NodeImpl l_source = (NodeImpl)l_trans.getFrom();
			Transition l_existing = l_source.getLeavingTransitionToNode(p_node);
			if((l_existing != null && l_existing != l_trans) || p_node.equals(l_source.getProcessDefinition().getStartNode())
				|| (l_source instanceof ForkNodeImpl && p_node instanceof JoinNodeImpl))
				throw new WorkflowException("Cannot redirect transition "+l_trans.getName()+" from node "+l_source.getName()+" to node "+p_node.getName());
		}
		for(Transition l_trans: l_transitions)
		{
			String l_transName = l_trans.getName();
			Node l_from = l_trans.getFrom();
			// Each transition is removed and then recreated under the same name. This goes through
			// the source node's makeTransitionToNode, so its rules for duplicates and the start
			// node apply again.
			l_from.removeTransition(l_trans);
			l_from.makeTransitionToNode(p_node, l_transName);
		}
	}
	
	/**
	 * remove transition from and to this node from all concerned nodes.
	 * Implements a method from Node interface.
	 * @param p_transition transition removed
	 * @throws WorkflowException This node is in read-only state
	 */
	public void removeTransition(Transition p_transition)
		throws WorkflowException
	{
		checkReadOnly();
		try{
			// This is called only to confirm the transition is connected, and any failure is
			// reported with a single message. The boolean result is not used here.
			isLeavingTransition(p_transition);
		} catch (WorkflowException e) {
			throw new WorkflowException("Trying to remove a transition not connected to this node");
		}
		((TransitionImpl)p_transition).setProcessDefinition(null);
		// The node at the other end is updated first, then this node, and then the transition is
		// disconnected from both.
		if(isLeavingTransition(p_transition))((NodeImpl)p_transition.getTo()).removeTransitionLocally(p_transition);
		else ((NodeImpl)p_transition.getFrom()).removeTransitionLocally(p_transition);
		removeTransitionLocally(p_transition);
		((TransitionImpl)p_transition).disconnectFromNodes();
	}

	public String validate(){
		String l_message = super.validate();
		if(!l_message.equals("")) return l_message;

		return l_message;
	}

	public String saveToXmlString(String p_type, boolean p_closeTag)
	{
		StringBuffer l_xml = new StringBuffer();
		l_xml.append("    ");
		l_xml.append("<");
		l_xml.append("node");
		l_xml.append(XmlParsingTreeImpl.constructAttribute("name", WorkflowUtils.escapeXml(getName())));
		l_xml.append(XmlParsingTreeImpl.constructAttribute("type", WorkflowUtils.escapeXml(p_type)));
		// With false the element is left open, so subclasses such as the timer can append more
		// attributes and close the element themselves.
		if(p_closeTag)
		{
			l_xml.append("/>\n");
		}
		return l_xml.toString();
	}

	/**
	 * Set node to read-only state
	 * Everything called on this node (setters and removers) or any addressed 
	 * owned item should throw Workflow exception calling checkReadOnly()
	 * @param p_exceptionMessage
	 */
	public void setReadOnly(String p_exceptionMessage){
		// Read-only state spreads to every transition touching this node, so those transitions
		// reject changes too.
		super.setReadOnly(p_exceptionMessage);
		//add read only for all leaving transitions
		for(String l_key: m_outtrans.keySet())
		{
			((TransitionImpl)m_outtrans.get(l_key)).setReadOnly(p_exceptionMessage);
		}
		//add read only for all arriving transitions
		for(Transition l_trans: m_intrans)
		{
			((TransitionImpl)l_trans).setReadOnly(p_exceptionMessage);
		}
	}

	private void addArrivingTransition(TransitionImpl p_transition)
		throws WorkflowException 
	{
		if(p_transition.getTo()!=this)
			throw new WorkflowException("Arriving transition ("+p_transition.getName()+") should have end node: "+this.getName()+", but has: "+p_transition.getTo().getName());
		m_intrans.add(p_transition);
	}
	protected void removeTransitionLocally(Transition p_transition) throws WorkflowException
	{
		// The transition is looked up among arriving transitions first. If it is not there, it is
		// removed from the leaving map by name.
		if( !m_intrans.remove(p_transition) )
			m_outtrans.remove(p_transition.getName());
	}
	/**
	 * null sorts before non-null, two nulls compare as equal, and otherwise the natural String
	 * order is used.
	 */
	private static int nullSafeCompareStrings(String p_string1, String p_string2){
		if( (p_string1 == null && p_string2 != null) || (p_string1 != null && p_string2 == null) )
			return p_string1 == null ? -1 : 1;
		else if ( (p_string1 != null) && (p_string2 != null) )
			return p_string1.compareTo(p_string2);
		else
			return 0;
	}


  private HashMap<String, Transition> m_outtrans=new HashMap<String, Transition>();
  private HashSet<Transition> m_intrans=new HashSet<Transition>();
  private static final String TRANS_PREFIX = "trans_";
  
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/NodeImpl.java#11 $");
  }
}
