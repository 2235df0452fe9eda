/*
 * Start node of a process definition: its constructor refuses a second start node in the same
 * definition, and makeTransitionToNode allows it only one leaving transition. Serialization is
 * left to NodeImpl under the START_N type.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.StartNode;

/**
 * An implementation of starting node of process. There can be only one start node in process.
 * Allowed Transitions - just one outgoing
 */
public class StartNodeImpl
    extends NodeImpl
    implements StartNode
{
  public StartNodeImpl(String p_name, ProcessDefinition p_definition)
                 throws WorkflowException
  {
    super( p_name, p_definition );

    // The scan comes after super(...) because Java requires that call first; any existing
    // StartNodeImpl among the definition's nodes makes construction fail.
    Node[] l_nodes = p_definition.getNodes();
    for (int i = 0; i < l_nodes.length; i++)
    {
      if ( l_nodes[i] instanceof StartNodeImpl )
        throw new WorkflowException( "Process definition" + p_definition.getName() + " has already one start node" );
    }
  }

  public Node makeTransitionToNode(Node p_node, String p_name)
                       throws WorkflowException
  {
    // With zero leaving transitions the call is passed on to NodeImpl; once one exists every
    // further call throws, even when the target is the node already linked.
    if ( getLeavingTransitions().length > 0 )
      throw new WorkflowException( "Trying to more than one outgoing transition to start node '" + getName() + "'");
    else
      return super.makeTransitionToNode(p_node, p_name);
  }

  public String saveToXmlString()
  {
    StringBuffer l_xml = new StringBuffer();    
    // Passes true, unlike TaskNodeImpl, and appends nothing, so the base output is the whole
    // element.
    l_xml.append( super.saveToXmlString( "START_N", true ) );
    return l_xml.toString();
  }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/StartNodeImpl.java#4 $");
    }
}
