/*
 * Holds a workflow graph definition: nodes and variable definitions kept in maps keyed by name,
 * with a start node and an end node created up front. Builders add nodes through addNode, which
 * rejects duplicates, foreign owners and nodes that already have transitions, and setReadOnly
 * freezes the definition along with every contained variable definition and node. saveToXmlString
 * and parseFromXml convert to and from an XML form with variables, nodes, transitions and
 * optional_transitions sections, in that order. validate checks reachability, transition
 * consistency and per-type transition counts. As side effects it fills the branch-ID and
 * exit-transition maps that getBranchIdForNode and getExitTransitionForNode read, so those return
 * null until validate reaches the steps that compute them.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.EndNode;
import com.bridelin.workflow.api.graph.def.ForkNode;
import com.bridelin.workflow.api.graph.def.JoinNode;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.StartNode;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.graph.util.ForkBranchId;
import com.bridelin.workflow.graph.util.GraphSkeleton;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 *
 * The process definition is NOT intended for multithreaded access
 *
 */
public class ProcessDefinitionImpl extends GraphElementImpl implements ProcessDefinition
{
	/**
	 * Create a new definition and create its start and end nodes
	 * 
	 * @param p_name Definition name.
	 * @throws WorkflowException
	 */
	public ProcessDefinitionImpl( String p_name )
	throws WorkflowException
	{
		super( p_name );
		this.setProcessDefinition( this );
		m_startNode = new StartNodeImpl( startNodeName, this );
		m_endNode = new EndNodeImpl( endNodeName, this );
		// Start and end nodes go through addNode like any other node, so they are stored in
		// m_nodes, counted by getNodes and written by saveToXmlString; their fixed names are taken
		// from then on.
		addNode( m_startNode );
		addNode( m_endNode );
	}
	
	/**
	 * Fails if the definition is read-only or a variable of the same name already exists, so
	 * defining "amount" twice throws on the second call and keeps the first definition.
	 */
	public VariableDefinition addVariableDefinition( String p_name, String p_type, VariableValue p_defaultValue )
	throws WorkflowException
	{
		checkReadOnly();
		if( m_varDefinitions.containsKey( p_name ) )
		{
			throw new WorkflowException( "Variable with the name " + p_name + " is already defined" );
		}// if
		VariableDefinitionImpl l_var = new VariableDefinitionImpl( p_name, p_type, p_defaultValue, this );
		m_varDefinitions.put( p_name, l_var );
		return l_var;
	}
	
	/**
	 * Returns null for an unknown name rather than throwing; validate relies on this to detect
	 * undefined actor variables.
	 */
	public VariableDefinition getVariableDefinition( String p_variableName )
	{
		if( m_varDefinitions.containsKey( p_variableName ) )
		{
			return m_varDefinitions.get( p_variableName );
		}
		else
		{
			return null;
		}
	}	
	
	/**
	 * Returns a new array, sorted by the elements' natural ordering; this order is also the order
	 * in which saveToXmlString writes the variables.
	 */
	public VariableDefinition[] getVariableDefinitions()
	{
		Collection<VariableDefinitionImpl> l_varDefinitionsColl = m_varDefinitions.values();
		VariableDefinition[] l_varDefinitions = l_varDefinitionsColl.toArray( new VariableDefinition[ l_varDefinitionsColl.size() ] );		
		Arrays.sort( l_varDefinitions );
		return l_varDefinitions;
	}
	
	/**
	 * Builds the node owned by this definition and passes it through addNode, so a duplicate name
	 * throws after the node object is built, and that node is not stored.
	 */
	public ForkNode addForkNode( String p_name )
	throws WorkflowException
	{
		ForkNode l_node = new ForkNodeImpl( p_name, this );
		addNode( l_node );
		return l_node;
	}
	
	public JoinNode addJoinNode( String p_name )
	throws WorkflowException
	{
		JoinNode l_node = new JoinNodeImpl( p_name, this );
		addNode( l_node );
		return l_node;
	}
	
	public TaskNode addTaskNode( String p_name )
	throws WorkflowException
	{
		TaskNode l_node = new TaskNodeImpl( p_name, this );
		addNode( l_node );
		return l_node;
	}
	
	/**
	 * The checks run in order: read-only state, non-empty name, unique name, owner, and no
	 * transitions. The node is cast to NodeImpl, so a Node of another class fails with
	 * ClassCastException at the owner check.
	 */
	public void addNode( Node p_node )
	throws WorkflowException
	{
		checkReadOnly();
		// A null name and an empty name are both rejected.
		if( p_node.getName() == null || "".equals( p_node.getName() ) )
		{
			throw new WorkflowException( "Cannot add null-named node" );
		}// if
		if( m_nodes.containsKey( p_node.getName() ) )
		{
			throw new WorkflowException( "Node with the name " + p_node.getName() + " is already contained" );
		}// if
		// Nodes must be built with this definition as their owner, as the add*Node methods and
		// parseFromXml do.
		if( ( ( NodeImpl )p_node ).getProcessDefinition() != this )
		{
			throw new WorkflowException( "Incompatible node owner" );
		}// if
		// Nodes are added bare; transitions are connected only after both end nodes are stored in
		// the definition.
		if( p_node.getNumberOfTransitions() > 0 )
		{
			throw new WorkflowException( "Newly added node cannot have transitions" );
		}// if
		m_nodes.put( p_node.getName(), ( NodeImpl )p_node );
	}
	
	/**
	 * Tries NODE_1, NODE_2 and so on, and returns the first name not in use: with NODE_1 and
	 * NODE_2 present, it returns NODE_3. The name is not reserved, so two calls without an addNode
	 * in between return the same name. The loop stops at Integer.MAX_VALUE - 1 even if that name
	 * is taken.
	 */
	public String generateNodeName()
	{
		int i = 1;
		String l_ret = NODE_NAME_PREFIX + i;
		while( i < Integer.MAX_VALUE - 1 && hasNode( l_ret ) )
		{
			i++;
			l_ret = NODE_NAME_PREFIX + i;
		}
		return l_ret;
	}
	
	public Node getNode( String p_name )
	{
		if( m_nodes.containsKey( p_name ) )
		{
			return m_nodes.get( p_name );
		}
		else
		{
			return null;
		}
	}	
	
	/**
	 * Returns a sorted copy of the node collection; changing the array does not change the
	 * definition. validate compares this array's length with skeleton sizes.
	 */
	public Node[] getNodes()
	{
		Collection<NodeImpl> l_nodesColl = m_nodes.values();
		Node[] l_nodes = l_nodesColl.toArray( new Node[ l_nodesColl.size() ] );
		
		Arrays.sort( l_nodes );
		return l_nodes;
	}
	
	public StartNode getStartNode()
	throws WorkflowException
	{
		if( m_endNode != null )
		{
			return m_startNode;
		}
		else
		{
			throw new WorkflowException( "Workflow definition is missing start node" );
		}
	}
	
	public boolean hasNode( String p_name )
	{
		return m_nodes.containsKey( p_name );
	}
	
	/**
	 * Start and end nodes can never be removed.
	 */
	public void removeNode( Node p_node )
	throws WorkflowException
	{
		checkReadOnly();
		if( p_node instanceof StartNode || p_node instanceof EndNode )
		{
			throw new WorkflowException( "Cannot remove start node or end node" );
		}// if
		if( !( ( ( NodeImpl )p_node ).getProcessDefinition().equals( m_nodes.get( p_node.getName() ).getProcessDefinition() ) ) )
		{
			throw new WorkflowException( "Node not contained in the definition" );
		}// if
		// The stored node is fetched before its map entry is removed; it then loses all its
		// transitions and its owner, so it no longer belongs to this definition.
		NodeImpl l_node = m_nodes.get( p_node.getName() );
		m_nodes.remove( p_node.getName() );
		l_node.removeAllTransitions();
		l_node.setProcessDefinition( null );
	}
	
	/**
	 * Builds the XML by hand, with two-space indentation for the section tags. Nodes and variables
	 * come out in their sorted order, so the same definition always gives the same text.
	 */
	public String saveToXmlString()
	throws WorkflowException
	{
		StringBuffer l_xml = new StringBuffer();
		
		l_xml.append( "<" );
		l_xml.append( "process_definition" );
		l_xml.append( XmlParsingTreeImpl.constructAttribute( "name", WorkflowUtils.escapeXml( getName() ) ) );
		l_xml.append( " " );
		l_xml.append( XmlParsingTreeImpl.constructAttribute( "label", WorkflowUtils.escapeXml( getLabel() ) ) );
		l_xml.append( " " );
		// The version attribute is written from the running code's patch version; parseFromXml
		// does not read it.
		l_xml.append( XmlParsingTreeImpl.constructAttribute( "version", HotfixVersion.getPatchVersion() ) );
		l_xml.append( ">\n" );
		
		l_xml.append( "  " );
		l_xml.append( "<" );
		l_xml.append( "variables" );
		l_xml.append( ">\n" );
		
		VariableDefinition[] l_varDefs = getVariableDefinitions();
		for( int i = 0; i < l_varDefs.length; i++ )
		{
			VariableDefinitionImpl l_varDef = ( VariableDefinitionImpl )l_varDefs[ i ];
			l_xml.append( l_varDef.saveToXmlString() );
		}// for
		
		l_xml.append( "  " );
		l_xml.append( "</" );
		l_xml.append( "variables" );
		l_xml.append( ">\n" );		
		
		l_xml.append( "  " );
		l_xml.append( "<" );
		l_xml.append( "nodes" );
		l_xml.append( ">\n" );
		
		// Node types are matched in the order start, end, fork, join, task; a node of any other
		// class aborts serialisation with an exception.
		Node[] l_nodes = getNodes();
		for( int i = 0; i < l_nodes.length; i++ )
		{
			NodeImpl l_node = ( NodeImpl )l_nodes[ i ];
			if( l_node instanceof StartNodeImpl )
			{
				StartNodeImpl l_startNode = ( StartNodeImpl )l_node;
				l_xml.append( l_startNode.saveToXmlString() );
			}
			else if( l_node instanceof EndNodeImpl )
			{
				EndNodeImpl l_endNode = ( EndNodeImpl )l_node;
				l_xml.append( l_endNode.saveToXmlString() );
			}
			else if( l_node instanceof ForkNodeImpl )
			{
				ForkNodeImpl l_forkNode = ( ForkNodeImpl )l_node;
				l_xml.append( l_forkNode.saveToXmlString() );
			}
			else if( l_node instanceof JoinNodeImpl )
			{
				JoinNodeImpl l_joinNode = ( JoinNodeImpl )l_node;
				l_xml.append( l_joinNode.saveToXmlString() );
			}
			else if( l_node instanceof TaskNodeImpl )
			{
				TaskNodeImpl l_taskNode = ( TaskNodeImpl )l_node;
				l_xml.append( l_taskNode.saveToXmlString() );
			}
			else
			{
				throw new WorkflowException( "Unknown type of the node " + l_node.getName() );
			}
		}// for
		
		l_xml.append( "  " );
		l_xml.append( "</" );
		l_xml.append( "nodes" );
		l_xml.append( ">\n" );

		l_xml.append( "  " );
		l_xml.append( "<" );
		l_xml.append( "transitions" );
		l_xml.append( ">\n" );
		for( int i = 0; i < l_nodes.length; i++ )
		{
			Node l_node = l_nodes[ i ];
			// Each transition is reached through its source node's leaving transitions, so it is
			// visited once in this loop.
			Transition[] l_transitions = l_node.getLeavingTransitions();
			for( int j = 0; j < l_transitions.length; j++ )
			{
				TransitionImpl l_transition = ( TransitionImpl )l_transitions[ j ];
				// Transitions that their target join marks as optional are written only in the
				// optional_transitions section below, so each transition is written exactly once.
				if( !( l_transition.getTo() instanceof JoinNodeImpl ) || !( ( JoinNodeImpl )l_transition.getTo() ).isTransitionOptional( l_transition.getName() ) )
				{
					l_xml.append( l_transition.saveToXmlString() );
				}// if
			}// for
		}// for
		l_xml.append( "  " );
		l_xml.append( "</" );
		l_xml.append( "transitions" );
		l_xml.append( ">\n" );
		
		l_xml.append( "  " );
		l_xml.append( "<" );
		l_xml.append( "optional_transitions" );
		l_xml.append( ">\n" );
		for( int i = 0; i < l_nodes.length; i++ )
		{
			if( l_nodes[ i ] instanceof JoinNodeImpl )
			{
				// Optional transitions are gathered from each join's arriving transitions, which
				// is exactly the set that the filter in the previous loop left out.
				Transition[] l_transitions = l_nodes[ i ].getArrivingTransitions();
				for( int j = 0; j < l_transitions.length; j++ )
				{
					TransitionImpl l_transition = ( TransitionImpl )l_transitions[ j ];
					if( ( ( JoinNodeImpl )l_nodes[ i ] ).isTransitionOptional( l_transition.getName() ) )
					{
						l_xml.append( l_transition.saveToXmlString() );
					}// if
				}// for
			}// if
		}// for
		l_xml.append( "  " );
		l_xml.append( "</" );
		l_xml.append( "optional_transitions" );
		l_xml.append( ">\n" );
		
		l_xml.append( "</" );
		l_xml.append( "process_definition" );
		l_xml.append( ">\n" );
		
		return l_xml.toString();
	}
	
	/**
	 * Returns an empty string when the definition passes, otherwise the message of the first
	 * failed check. A WorkflowException raised during the checks becomes an "Exception during
	 * validation" message instead of propagating.
	 */
	public String validate()
	{
		try
		{
			GraphSkeleton l_skeleton = new GraphSkeleton();
			// The walk from the start node must reach every node: with 5 nodes and a skeleton of
			// 4, one node is unreachable and the first message is returned.
			l_skeleton.createBreadthFirstSkeleton( getStartNode(), true );
			if( l_skeleton.getFlattenedSkeleton().length != getNodes().length )
			{
				return "Not all nodes are reachable from the start node.";
			}// if
			l_skeleton = new GraphSkeleton();
			// The second walk starts at the end node with the direction flag set to false; a count
			// mismatch there is reported as some node being unable to reach the end node.
			l_skeleton.createBreadthFirstSkeleton( getEndNode(), false );
			if( l_skeleton.getFlattenedSkeleton().length != getNodes().length )
			{
				return "The end node is not reachable from all nodes.";
			}// if
			Node[] l_seq = getNodes();
			// Check actor variables of task nodes. If defined, they must have allowed data type. 
			for( int i = 0; i < l_seq.length; i++ )
			{
				Node l_node = l_seq[ i ];
				if( l_node instanceof TaskNode )
				{
					String l_actorVarName = ( ( TaskNode )l_node ).getActorVariable();
					// An actor variable name that has no definition passes here; the per-type loop
					// further down reports it as not defined.
					VariableDefinition l_actorVar = l_actorVarName != null ? getVariableDefinition( l_actorVarName ) : null;
					if( l_actorVar != null && !l_actorVar.getVariableType().equals( VariableValue.ACTOR_VALUE_TYPE ) )
					{
						throw new WorkflowException( "Actor variable is not of allowed type '" + VariableValue.ACTOR_VALUE_TYPE + "'" );
					}// if
				}// if
				// Collects the source names of the node's arriving transitions, so two transitions
				// from node A into the same node B are rejected.
				HashSet l_fromNodes = new HashSet();
				// Check arriving transitions. Validate From, To, From-To combination.
				Transition[] l_trans = l_seq[ i ].getArrivingTransitions();
				for( int j = 0; j < l_trans.length; j++ )
				{
					Transition l_tr = l_trans[ j ];
					if( l_tr.getTo() == null )
					{
						return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To";
					}// if
					if( l_tr.getTo() != l_node )
					{
						return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To (not equal to node)";
					}// if
					if( l_tr.getFrom() == null )
					{
						return "Arriving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From";
					}// if
					if( l_fromNodes.contains( l_tr.getFrom().getName() ) )
					{
						return "2 arriving transition are coming to node " + l_node.getName() + " from node " + l_tr.getFrom().getName();
					}// if
					l_fromNodes.add( l_tr.getFrom().getName() );
				}// for
				// For leaving transitions, both the targets and the transition names must be
				// distinct within the node.
				HashSet l_toNodes = new HashSet();
				HashSet l_transNames = new HashSet();
				// Check leaving transitions. Validate From, To, From-To combination.
				l_trans = l_seq[ i ].getLeavingTransitions();
				for( int j = 0; j < l_trans.length; j++ )
				{
					Transition l_tr = l_trans[ j ];
					if( l_tr.getFrom() == null )
					{
						return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From";
					}// if
					if( l_tr.getFrom() != l_node )
					{
						return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid From (not equal to node)";
					}// if
					if( l_tr.getTo() == null )
					{
						return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has invalid To";
					}// if
					if( l_toNodes.contains( l_tr.getTo().getName() ) )
					{
						return "2 leaving transitions are going from node " + l_node.getName() + " to node " + l_tr.getTo().getName();
					}// if
					l_toNodes.add( l_tr.getTo().getName() );
					if( l_transNames.contains( l_tr.getName() ) )
					{
						return "Leaving transition " + l_node.getName() + "::" + l_tr.getName() + " has duplicate name";
					}// if
					l_transNames.add( l_tr.getName() );
				}// for
			}// for
			// Branch IDs are computed only after the transition checks pass, since the computation
			// follows successor links and assumes they are consistent.
			String res = calculateForkBranchIds();
			if( !"".equals( res ) )
			{
				return res;
			}// if
			// Validate node numbers of arriving/leaving transitions, specific for given node types
			l_seq = getNodes();
			for( int i = 0; i < l_seq.length; i++ )
			{
				Node l_node = l_seq[ i ];
				if( l_node instanceof StartNode )
				{
					// Together with the next check this requires the start node to have exactly
					// one transition, and that transition must be leaving.
					if( l_node.getNumberOfTransitions() != 1 )
					{
						return "Start node can only have 1 leaving (and 0 arriving) transition";
					}// if
					if( l_node.getNumberOfLeavingTransitions() != 1 )
					{
						return "Start node can not have arriving transitions";
					}// if
				}// if
				else if( l_node instanceof EndNode )
				{
					if( l_node.getNumberOfLeavingTransitions() != 0 )
					{
						return "End node can not have leaving transitions";
					}// if
				}// if
				else if( l_node instanceof JoinNode )
				{
					if( l_node.getNumberOfLeavingTransitions() != 1 )
					{
						return "Join node " + l_node.getName() + " must have exactly 1 leaving transition";
					}// if
				}// if
				else if( l_node instanceof TaskNode )
				{
					TaskNode l_task = ( TaskNode )l_node;
					// A task node with a task action may have any number of leaving transitions
					// here; one without an action needs exactly one.
					if( l_task.getTaskAction() == null && l_task.getNumberOfLeavingTransitions() != 1 )
					{
						return 	"Task node " + l_task.getName() + " must have exactly 1 outgoing transition because" +
								" it has no task action assigned";
					}// if
					if( l_task.getActorVariable() != null && getVariableDefinition( l_task.getActorVariable() ) == null )
					{
						return "Task actor variable in task node " + l_task.getName() + " is not defined";
					}// if
				}// if
				else if( l_node instanceof ForkNode )
				{
				}// if
				else
				{
					return "Node " + l_node.getName() + " is of unknown type";
				}// if
			}// for
			// Exit transitions are computed last, on a graph that has passed every check above.
			String exitRes = calculateExitTransitions();
			if( !"".equals( exitRes ) )
			{
				return exitRes;
			}// if
			return "";
		}// try
		catch( WorkflowException e )
		{
			return "Exception during validation: " + e.getMessage();
		}// catch
	}
	
	public String getLabel()
	{
		return m_label;
	}
	
	/**
	 * A null label is stored as an empty string, so getLabel never returns null after this call.
	 */
	public void setLabel( String p_label )
	{
		if( p_label != null )
		{
			m_label = p_label;
		}// if
		else
		{
			m_label = "";
		}// else
	}
	
	/**
	 * Returns end node which is guaranteed to exist no matter
	 * which way was the definition created. Factory method always
	 * creates a workflow with the end node and start node.
	 * 
	 * Definition made from XML file is parsed and no missing
	 * node can exist.
	 */
	public EndNode getEndNode()
	throws WorkflowException
	{
		if( m_endNode != null )
		{
			return m_endNode;
		}
		else
		{
			throw new WorkflowException( "Workflow definition is missing end node" );
		}
	}
	
	/**
	 * Returns null for any node that has no computed branch ID, including every node before
	 * validate has computed them.
	 */
	public String getBranchIdForNode( String p_nodeName )
	{
		String l_branchId;
		if( m_nodeBranchIds.containsKey( p_nodeName ) )
		{
			l_branchId = m_nodeBranchIds.get( p_nodeName );
		}// if
		else
		{
			l_branchId = null;
		}// else
		return l_branchId;
	}
	
	/**
	 * Returns null for non-task nodes and for task nodes that have no recorded exit transition.
	 */
	public String getExitTransitionForNode( String p_nodeName )
	{
		String l_exitId;
		if( m_exitTransitions.containsKey( p_nodeName ) )
		{
			l_exitId = m_exitTransitions.get( p_nodeName );
		}// if
		else
		{
			l_exitId = null;
		}// else
		return l_exitId;
	}
	
	/**
	 * Rebuilds a definition from the XML that saveToXmlString produces. The result is cast to
	 * ProcessDefinitionImpl, so the factory must create this class. The returned definition has
	 * not been validated.
	 */
	public static ProcessDefinitionImpl parseFromXml( String p_xml )
	throws WorkflowException
	{
		XmlParsingTreeImpl l_xmlTree = new XmlParsingTreeImpl( p_xml );
		// The cursor is moved back to the root before each section, because reading the previous
		// section leaves it on a child element.
		l_xmlTree.moveToRoot();
		// NAME
		String l_name = l_xmlTree.getElementName();
		// The root element name is compared without regard to case.
		if( !l_name.equalsIgnoreCase( "process_definition" ) )
		{
			throw new WorkflowException( "Root element in XML is not <process_definition>" );
		}// if
		// Name and label are unescaped, which reverses the escapeXml calls made when saving.
		ProcessDefinition l_def = DefinitionFactory.createDefinition( WorkflowUtils.unescapeXml( l_xmlTree.getAttribute( "name" ) ) );
		// LABEL
		l_def.setLabel( WorkflowUtils.unescapeXml( l_xmlTree.getAttribute( "label" ) ) );
		
		// Variables
		if( l_xmlTree.moveToFirstChild( "variables" ) && l_xmlTree.moveToFirstChild( "variable_definition" ) )
		{
			do
			{
				VariableDefinitionImpl.parseFromXml( l_xmlTree, l_def );
			}// do
			while( l_xmlTree.moveToNextSibling( "variable_definition" ) );
		}// if
		
		// Nodes
		l_xmlTree.moveToRoot();
		if( l_xmlTree.moveToFirstChild( "nodes" ) && l_xmlTree.moveToFirstChild( "node" ) )
		{
			do
			{
				// START_N and END_N entries are skipped, so their XML attributes are not read; any
				// type outside the five listed throws.
				String l_type = l_xmlTree.getAttribute( "type" );
				if( l_type.equals( "TASK_N" ) )
				{
					TaskNodeImpl l_node = new TaskNodeImpl( l_xmlTree, l_def );
					( ( ProcessDefinitionImpl )l_def ).addNode( l_node );
				}// if
				else if( l_type.equals( "FORK_N" ) )
				{
					ForkNodeImpl l_node = new ForkNodeImpl( l_xmlTree, l_def );
					( ( ProcessDefinitionImpl )l_def ).addNode( l_node );
				}// if
				else if( l_type.equals( "JOIN_N" ) )
				{
					JoinNodeImpl l_node = new JoinNodeImpl( l_xmlTree, l_def );
					( ( ProcessDefinitionImpl )l_def ).addNode( l_node );
				}// if
				else if( l_type.equals( "END_N" ) || l_type.equals( "START_N" ) )
				{
					// Do nothing as the start and end nodes are already created with the definition
				}// if
				else
				{
					throw new WorkflowException( "Unknown node type " + l_type );
				}
			}// do
			while( l_xmlTree.moveToNextSibling( "node" ) );
		}// if
		
		// Transitions
		l_xmlTree.moveToRoot();
		// Transitions are parsed only after all nodes exist, since they connect nodes that must
		// already be in the definition.
		if( l_xmlTree.moveToFirstChild( "transitions" ) && l_xmlTree.moveToFirstChild( "transition" ) )
		{
			do
			{
				TransitionImpl.parseFromXml( l_xmlTree, l_def, false );
			}// do
			while( l_xmlTree.moveToNextSibling( "transition" ) );
		}// if

		l_xmlTree.moveToRoot();
		if( l_xmlTree.moveToFirstChild( "optional_transitions" ) && l_xmlTree.moveToFirstChild( "transition" ) )
		{
			do
			{
				// The true flag parses transitions from the optional_transitions section, which
				// saveToXmlString fills from join nodes that mark them optional.
				TransitionImpl.parseFromXml( l_xmlTree, l_def, true );
			}// do
			while( l_xmlTree.moveToNextSibling( "transition" ) );
		}// if

		return( ProcessDefinitionImpl ) l_def;
	}// parseFromXml()
	
	/**
	 * For every task node, follows the path to the end node and records
	 * the leaving transition of each task node on that path, until the
	 * join node closing the enclosing fork level is reached.
	 */
	private String calculateExitTransitions()
	{
		// Rebuilt on each call. For every task node, a skeleton is grown from it and the path to
		// the end node is taken; along that path each task node's leaving transition toward the
		// next path node is recorded.
		m_exitTransitions = new HashMap<String, String>();
		Node[] l_nodes = this.getNodes();
		for( int i = 0; i < l_nodes.length; i++ )
		{
			if( l_nodes[ i ] instanceof TaskNode )
			{
				GraphSkeleton l_sk = new GraphSkeleton();
				Node[] l_path;
				try
				{
					l_sk.createBreadthFirstSkeleton( l_nodes[ i ], true );
					l_path = l_sk.getPathTo( this.getEndNode() );
				}// try
				catch( WorkflowException e )
				{
					return "Could not use the skeleton of the process definition";
				}// catch
				// The depth starts at 1 and goes up on each fork and down on each join, so the
				// walk stops at the first join not matched by a fork on the path. For the path T1,
				// T2, J, T3, End it records T1 and T2, then J brings the depth to 0.
				int l_forkDepth = 1;
				for( int j = 0; j < l_path.length; j++ )
				{
					if( j == l_path.length )
					{
						return "Task node " + l_nodes[ i ] + " has no join node on its path to end node";
					}// if
					if( l_path[ j ] instanceof TaskNode )
					{
						// HashMap.put overwrites, so a task reached by several walks keeps the
						// value from the last walk, in getNodes order.
						m_exitTransitions.put( l_path[ j ].getName(), l_path[ j ].getLeavingTransitionToNode( l_path[ j + 1 ] ).getName() );
					}// if
					else if( l_path[ j ] instanceof ForkNode )
					{
						l_forkDepth++;
					}// else if
					else if( l_path[ j ] instanceof JoinNode )
					{
						l_forkDepth--;
						if( l_forkDepth <= 0 )
						{
							break;
						}// if
					}// else if
				}// for
			}// if
		}// for
		return "";
	}
	
	/**
	 * The algorithm is following:
	 * 
	 * 1) Create breadth-first skeleton of the graph from the start node.
	 *    That means to walk the graph from the start node in a breadth-first
	 *    style while dividing the graph into levels
	 * 2) For each level:
	 *    For each node in the level:
	 *       For each outgoing node:
	 *          if( current node is fork )
	 *             if( outgoing node is join ) -> ERROR
	 *             if( join / task already has branch ID ) -> ERROR
	 *             assign new branch ID to the node
	 *          else // current node is not a fork
	 *             if( outgoing node is join )
	 *                if( this join already has branch ID )
	 *                   current node should be sub-branch of the join's branch ID OR
	 *                      -> ERROR: join part of multiple fork branches
	 *             else // outgoing node is not join
	 *                if( outgoing node already has branch ID )
	 *                   branch IDs should be the same otherwise -> ERROR: different brand IDs
	 *                else
	 *                   assign branch ID to outgoing node
	 * 3) Check that branch IDs were assigned for every node
	 *    if not, then -> ERROR: failed to assign branch IDs to all nodes
	 */
	private String calculateForkBranchIds()
	{
		// Rebuilt on each call. The start node is seeded with the ID "1", and every other ID is
		// derived from a predecessor's ID while the breadth-first order is walked.
		m_nodeBranchIds = new HashMap<String, String>();
		GraphSkeleton l_skel = new GraphSkeleton();
		try
		{
			l_skel.createBreadthFirstSkeleton( getStartNode(), true );
			m_nodeBranchIds.put( getStartNode().getName(), "1" );
		}// try
		catch( WorkflowException e )
		{
			return "Exception thrown by calculateForkBranch: " + e.getMessage();
		}// catch
		Node[] l_nodes = l_skel.getFlattenedSkeleton();
		for( int i = 0; i < l_nodes.length; i++ )
		{
			Node l_comeTo = l_nodes[ i ];
			// Breadth-first order should reach each node after a predecessor has assigned it an
			// ID; a node without one signals that this assumption failed.
			if( !m_nodeBranchIds.containsKey( l_comeTo.getName() ) )
			{
				return "Internal error, no branch ID in current explored node";
			}// if
			String l_strId = m_nodeBranchIds.get( l_comeTo.getName() );
			ForkBranchId l_branchId = new ForkBranchId( l_strId );
			Node[] l_goesTo;
			try
			{
				l_goesTo = l_comeTo.getSuccessorNodes();
			}// try
			catch( WorkflowException e )
			{
				return "Exception thrown by getting successor nodes: " + e.getMessage();
			}// catch
			for( int j = 0; j < l_goesTo.length; j++ )
			{
				Node l_outgoing = l_goesTo[ j ];
				// Each successor of a fork gets its own branch, and none of them may already have
				// an ID from another path.
				if( l_comeTo instanceof ForkNode )
				{
					if( l_outgoing instanceof JoinNode )
					{
						return "Fork node " + l_comeTo.getName() + " has forbidden transition directly to join node " + l_outgoing.getName();
					}// if
					// This in fact should not happen. Means something wrong in the parsing algorithm.
					if( m_nodeBranchIds.containsKey( l_outgoing.getName() ) )
					{
						return "Node " + l_outgoing.getName() + " is not in separated fork branch";
					}// if
					// The ID is copied through its string form, so extending it for one successor
					// leaves l_branchId unchanged for the next. The j-th successor gets level j+1
					// appended, so a fork's second successor has level 2 added.
					ForkBranchId l_newId = new ForkBranchId( l_branchId.saveToString() );
					l_newId.addLevelId( j + 1 );
					m_nodeBranchIds.put( l_outgoing.getName(), l_newId.saveToString() );
				}// if
				else
				{
					if( l_outgoing instanceof JoinNode )
					{
						if( m_nodeBranchIds.containsKey( l_outgoing.getName() ) )
						{
							String l_joinBranch = m_nodeBranchIds.get( l_outgoing.getName() );
							// A join reached again must be reached from a sub-branch of the ID it
							// already holds; otherwise it closes branches of different forks.
							if( !l_branchId.isSubbranchOf( l_joinBranch ) )
							{
								return "Join node " + l_outgoing.getName() + " is part of multiple fork branches";
							}// if
						}// if
						else
						{
							// A join first reached from a branch takes that branch's ID with its
							// last level removed, which is the branch that enclosed the fork.
							ForkBranchId l_newId = new ForkBranchId( l_branchId.saveToString() );
							l_newId.removeLevel();
							m_nodeBranchIds.put( l_outgoing.getName(), l_newId.saveToString() );
						}// else
					}// if
					else
					{
						if( m_nodeBranchIds.containsKey( l_outgoing.getName() ) )
						{
							// Ordinary nodes connected by a transition must carry exactly the same
							// branch ID.
							if( !l_branchId.saveToString().equals( m_nodeBranchIds.get( l_outgoing.getName() ) ) )
							{
								return "Nodes connected with transition belong to different fork nodes: " + l_comeTo.getName() + " and " + l_outgoing.getName();
							}// if
						}// if
						else
						{
							m_nodeBranchIds.put( l_outgoing.getName(), l_branchId.saveToString() );
						}// else
					}// else
				}// else
			}// for
		}// for
		// A node never reached from the start node gets no ID, and this count check catches it.
		if( ( m_nodeBranchIds.keySet().size() != getNodes().length ) )
		{
			return "Failed to compute branch IDs for all nodes - the workflow has an invalid fork-join structure";
		}// if
		return "";
	}
	
	/**
	 * Propagates the read-only state to every variable definition and every node; afterwards
	 * addVariableDefinition, addNode and removeNode fail in checkReadOnly.
	 */
	public void setReadOnly( String p_exceptionMessage )
	{
		super.setReadOnly( p_exceptionMessage );
		for( String l_key : m_varDefinitions.keySet() )
		{
			( m_varDefinitions.get( l_key ) ).setReadOnly( p_exceptionMessage );
		}// for
		for( String l_key : m_nodes.keySet() )
		{
			( m_nodes.get( l_key ) ).setReadOnly( p_exceptionMessage );
		}// for
	}
	
	
	// Fields
	
	private HashMap<String, VariableDefinitionImpl> m_varDefinitions = new HashMap<String, VariableDefinitionImpl>();
	/**
	 * Keyed by node name; the key equals the node's name at the time it was added.
	 */
	private HashMap<String, NodeImpl> m_nodes = new HashMap<String, NodeImpl>();
	/**
	 * Set once in the constructor and never replaced; parseFromXml reuses these nodes instead of
	 * reading them from XML.
	 */
	private StartNodeImpl m_startNode;
	private EndNodeImpl m_endNode;
	/**
	 * Maps node name to a branch ID string; filled only by calculateForkBranchIds.
	 */
	private HashMap<String, String> m_nodeBranchIds = new HashMap<String, String>();
	/**
	 * Maps task node name to the name of its exit transition; filled only by
	 * calculateExitTransitions.
	 */
	private HashMap<String, String> m_exitTransitions = new HashMap<String, String>();
	private String m_label = "";
	
	/**
	 * Prefix used by generateNodeName for the candidate names it tries.
	 */
	private static final String NODE_NAME_PREFIX = "NODE_";
	
	/**
	 * Fixed names given to the start and end nodes by the constructor.
	 */
	private static final String startNodeName = "start_node___";
	private static final String endNodeName = "end_node___";
	
	static
	{
		// Registers an identifier string for this class with ClassVersionCache when the class
		// loads.
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/ProcessDefinitionImpl.java#14 $" );
	}
	
}// ProcessDefinitionImpl
