package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * implementation of end node of process definition graph.
 */
public class EndNodeImpl extends NodeImpl
                         implements EndNode
{

  /**
   * constructor of end node. It just passes the parameters to number of parent's constructor.
   * But it throws exception after trying to add an end node to process definition which already has
   * one end node.                                                                                                      
   * @param p_name name of the end node
   * @param p_definition process definition the end node belongs to
   * @throws WorkflowException
   */
  public EndNodeImpl(String p_name, ProcessDefinition p_definition)
       throws WorkflowException
  {
    // The parent constructor first checks that the name is valid and unique among the definition's
    // nodes, then attaches this node to the definition.
    super(p_name,p_definition);
    // This node is not yet in getNodes(), so any EndNodeImpl found here is another one. The check
    // keeps each definition to a single end node.
    Node[] l_nodes = p_definition.getNodes();
    for(int i=0; i<l_nodes.length; i++){
      if(l_nodes[i] instanceof EndNodeImpl) throw new WorkflowException("Process definition"+p_definition.getName()+" has already one end node");
    }
  }
  
  public EndNodeImpl(XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def)
  throws WorkflowException 
{
    // Nodes built from XML go through the parent constructor only, so the single-end-node check in
    // the other constructor is not applied to them.
    super(p_xmlTree, p_def);
}


  /**
   *  Throws WorkflowException because adding new transition outcoming from end node is not allowed
   *  (end node has to be the end). This method is overriden from parent class.
   *  @see NodeImpl
   */
  public Node makeTransitionToNode(Node p_node, String  p_name)
      throws WorkflowException
  {
    // An end node may never have leaving transitions. Every attempt is rejected, including the
    // one-argument overload, which delegates here.
    throw new WorkflowException("Trying to add transition '"+p_name+"' outcoming from end node '"+getName()+"'");
  }

	public String saveToXmlString()
	{
		StringBuffer l_xml = new StringBuffer();
		// Passing true makes the parent close the element, because an end node has no attributes
		// of its own to add.
		l_xml.append(super.saveToXmlString("END_N", true));
		return l_xml.toString();
	}

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/EndNodeImpl.java#9 $");
  }
}
