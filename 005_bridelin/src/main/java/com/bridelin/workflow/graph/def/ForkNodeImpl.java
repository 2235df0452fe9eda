package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * implementation of graph fork node. It just passes parameters to its parent and overrides mothod
 * for connecting two nodes  of the graph.
 */
public class ForkNodeImpl extends NodeImpl
                          implements ForkNode
{

  /**
   * constructor of fork node, it just passes the parameters to its parent NodeImpl.
   * @param p_name name of fork node
   * @param p_definition process definition fork node belongs to
   * @throws WorkflowException
   */
  public ForkNodeImpl(String p_name, ProcessDefinition p_definition)
    throws WorkflowException
  {
    // A fork node adds no state of its own. It differs from a plain node only in the transitions
    // it allows.
    super(p_name, p_definition);
  }
  
  public ForkNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
  throws WorkflowException 
  {
      super(p_xmlTree, p_def);
  }

  /* (non-Javadoc)
   * @see com.bridelin.workflow.graph.def.NodeImpl#makeTransitionToNode(com.bridelin.workflow.api.graph.def.Node, java.lang.String)
   */
  public Node makeTransitionToNode(Node p_node, String p_name)
    throws WorkflowException
  {
    // A fork may not lead straight into a join. Any other target goes through the usual checks for
    // duplicate target, start node and unique name.
    if(p_node instanceof JoinNodeImpl)
      throw new WorkflowException("Trying to add transition between fork node and join node");
    else return super.makeTransitionToNode(p_node, p_name);
  }

	public String saveToXmlString()
	{
		StringBuffer l_xml = new StringBuffer();
		// Passing true makes the parent close the element, because a fork node has no attributes
		// of its own to add.
		l_xml.append(super.saveToXmlString("FORK_N", true));
		return l_xml.toString();
	}

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/ForkNodeImpl.java#9 $");
  }
}
