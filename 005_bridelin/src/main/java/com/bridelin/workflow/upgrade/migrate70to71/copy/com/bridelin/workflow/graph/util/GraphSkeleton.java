package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.Node;

import java.util.ArrayList;
import java.util.HashSet;

/**
* Private helper class.
* Graph skeleton for process definition. It holds nodes in breadth-first order
* including information from which node each one was reached.
* Provides some utility stuff to walk through the process definition graph.
*/

public class GraphSkeleton
{
    /**
     * Parallel lists: m_cameFrom at index i holds the node from which m_visited at index i was
     * first reached, or null for the start node.
     */
    private ArrayList m_visited = new ArrayList();
    private ArrayList m_cameFrom = new ArrayList();

    public GraphSkeleton()
    {
    }

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/util/GraphSkeleton.java#3 $" );
    }

    public void createBreadthFirstSkeleton( Node p_startNode, boolean p_forward ) throws WorkflowException
    {
        m_visited = new ArrayList();
        m_cameFrom = new ArrayList();
        m_visited.ensureCapacity( 20 );
        m_cameFrom.ensureCapacity( 20 );
        // Nodes are deduplicated by name, so two distinct nodes with the same name count as one.
        HashSet l_done = new HashSet();

        m_visited.add( p_startNode );
        l_done.add( p_startNode.getName() );
        m_cameFrom.add( null );

        // The size of m_visited grows during this loop; iterating by index over the growing list
        // is what makes the walk breadth-first.
        for( int l_i = 0; l_i < m_visited.size(); l_i++ )
        {
            Node l_follow[];
            if( p_forward )
            {
                l_follow = ((Node)m_visited.get( l_i )).getSuccessorNodes();
            }
            else
            {
                l_follow = ((Node)m_visited.get( l_i )).getPredecessorNodes();
            }

            for( int l_j = 0; l_j < l_follow.length; l_j++ )
            {
                if( !l_done.contains( l_follow[l_j].getName() ) )
                {
                    m_visited.add( l_follow[l_j] );
                    l_done.add( l_follow[l_j].getName() );
                    m_cameFrom.add( m_visited.get( l_i ) );
                }
            }
        }

        if( m_visited.size() != m_cameFrom.size() )
        {
            throw new WorkflowException( "createBreadthFirstSkeleton assert failed" );
        }
    }

    public Node[] getFlattenedSkeleton()
    {
        return((Node[])m_visited.toArray( new Node[0] ));
    }

    public Node getCameFrom( Node p_node ) throws WorkflowException
    {
        for( int l_i = 0; l_i < m_visited.size(); l_i++ )
        {
            // Matches by equals, unlike the name-based deduplication used when building the
            // skeleton.
            if( m_visited.get( l_i ).equals( p_node ) )
            {
                return( (Node)m_cameFrom.get( l_i ) );
            }
        }
        throw new WorkflowException( "Node " + p_node.getName() + " not contained in the graph skeleton" );
    }

/**
* From the nodes array returned from createBreadthFirstSkeleton build an array with
* nodes on the shortest path to the node p_node. Start node is the first one.
*
* @param p_node The last node on the path
* @return Array of nodes on the shortest path to p_node
*/
    public Node[] getPathTo( Node p_node ) throws WorkflowException
    {

        HashSet l_allNodes = new HashSet();
        l_allNodes.addAll( m_visited );

        // Returns null when the node was not reached or no skeleton has been built yet.
        if( !l_allNodes.contains( p_node ) || (m_visited.size() == 0) )
        {
            return( null );
        }

        ArrayList l_res = new ArrayList();

        Node l_node = p_node;
        l_res.add( l_node );

        // This loop ends because each step goes back toward the start node, which is at index 0.
        while( !l_node.equals( m_visited.get( 0 ) ) )
        {
            l_node = getCameFrom( l_node );
            l_res.add( l_node );
        }

        ArrayList l_out = new ArrayList();
        for( int i = l_res.size() - 1; i >= 0; i-- )
        {
            l_out.add( l_res.get( i ) );
        }
        return( (Node[])l_out.toArray( new Node[0] ) );
    }

}
