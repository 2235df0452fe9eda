/*
 * Directed edge between two nodes of one process definition. The constructor rejects null
 * endpoints and endpoints from different definitions, then takes over their definition.
 * parseFromXml builds edges from <transition> elements by looking up both nodes by name and
 * leaving creation to NodeImpl.makeTransitionToNode. Equality and hashing depend only on the
 * endpoint objects, and disconnectFromNodes clears the endpoints and the definition when the edge
 * is dropped.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Forces MUST BE CONNECTING NODES OF THE SAME PROCESS DEFINITION
 */
public class TransitionImpl
    extends GraphElementImpl
    implements Transition
{
  public TransitionImpl(String p_name, NodeImpl fromNode, NodeImpl toNode)
               throws WorkflowException
  {
    super( p_name );
    m_from = fromNode;
    m_to = toNode;

    // The fields are assigned before the check, but the exception means the half-built object is
    // never returned.
    if ( m_to == null || m_from == null )
      throw new WorkflowException( "Either To or From node of" +
          "transition " + p_name + " is null" );

    // Definitions are compared by identity, so two distinct definition objects with the same name
    // still count as different.
    if ( m_from.getProcessDefinition() != m_to.getProcessDefinition() )
      throw new WorkflowException( "Nodes of transition " +
          p_name + " have different process definitions" );

    setProcessDefinition( m_from.getProcessDefinition() );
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
   * should be called when the transition ceases to be part of process definition
   * was added to
   */
  public void disconnectFromNodes()
  {
    m_from = null;
    m_to = null;
    setProcessDefinition( null );
  }

  /**
   * The name is ignored: two transitions between the same pair of nodes in the same direction are
   * equal even if named differently, and endpoints are compared by identity.
   */
  public boolean equals(Object p_to)
  {
    if (
      (p_to instanceof TransitionImpl) &&
      (((TransitionImpl)p_to).getFrom() == getFrom()) &&
      (((TransitionImpl)p_to).getTo() == getTo())
    )
      return true;
    else
      return false;
  }

  public int hashCode()
  {
    // Multiplying the target hash by 31 makes A-to-B and B-to-A hash differently in most cases;
    // both endpoints are dereferenced, so this needs a connected transition, as does
    // saveToXmlString.
    return getFrom().hashCode() ^ (31 * getTo().hashCode());
  }

  public String saveToXmlString()
  {
    StringBuffer l_xml = new StringBuffer();
    l_xml.append( "    " );
    l_xml.append( "<" ); l_xml.append( "transition" );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "name", WorkflowUtils.escapeXml(getName()) ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "from_node", WorkflowUtils.escapeXml(getFrom().getName()) ) );
    l_xml.append( XmlParsingTreeImpl.constructAttribute( "to_node", WorkflowUtils.escapeXml(getTo().getName()) ) );
    l_xml.append( "/>\n" );
    return l_xml.toString();
  }

  /**
   * Creates an instance from xml. Uses current node to get all needed information.
   * Registers it into nodes and process definition.
   */
  public static void parseFromXml( XmlParsingTreeImpl p_xmlTree, ProcessDefinition p_def,
                                   boolean p_optionalTransition )
    throws WorkflowException
  {
    String l_transitionName = WorkflowUtils.unescapeXml( p_xmlTree.getAttribute( "name" ) );
    String l_nodeFromName = WorkflowUtils.unescapeXml( p_xmlTree.getAttribute( "from_node" ) );
    String l_nodeToName = WorkflowUtils.unescapeXml( p_xmlTree.getAttribute( "to_node" ) );

    // Node names are unescaped before the empty check and the lookup; the transition name itself
    // may be empty here.
    if ( l_nodeFromName.equals( "" ) || l_nodeToName.equals( "" ) )
      throw new WorkflowException( "Either From Node or To Node is missing or has " +
          "empty name in XML definition of transition '" + l_transitionName + "'" );

    Node l_nodeFrom = p_def.getNode( l_nodeFromName );
    Node l_nodeTo = p_def.getNode( l_nodeToName );
    if ( l_nodeFrom == null )
      throw new WorkflowException( "While parsing XML: Transition '" + l_transitionName +
          "' defines the From Node (" + l_nodeFromName + ") that does not exist in process definition " +
          p_def.getName() );
    if ( l_nodeTo == null )
      throw new WorkflowException( "While parsing XML: Transition '" + l_transitionName +
          "' defines the To Node (" + l_nodeToName + ") that does not exist in process definition " +
          p_def.getName() );
    ((NodeImpl)l_nodeFrom).makeTransitionToNode( l_nodeTo, l_transitionName );

    // The else belongs to the inner if: a non-optional transition never throws here, while an
    // optional one whose target is not a JoinNodeImpl throws after the transition has already been
    // made.
    if ( p_optionalTransition )
      if ( l_nodeTo instanceof JoinNodeImpl )
        ((JoinNodeImpl)l_nodeTo).setTransitionOptional( l_transitionName );
      else
        throw new WorkflowException( "While parsing XML: To Node (" + l_nodeToName + ") of optional " +
            "transition '" + l_transitionName + "' is not a JoinNode" );
  }

  /**
   * Typed as NodeImpl for the constructor's definition checks; both become null after
   * disconnectFromNodes.
   */
  private NodeImpl m_from;
  private NodeImpl m_to;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/TransitionImpl.java#4 $");
    }
}
