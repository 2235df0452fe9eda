package com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.Node;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Records a breadth-first traversal from a start node; m_visited and m_cameFrom are parallel
 * lists, where entry i of m_cameFrom is the node that discovered entry i of m_visited.
 */
public class GraphSkeleton {

static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/util/GraphSkeleton.java#9 $");}

    /**
        Build the skeleton from the root node. If forward is true, then follow
        transitions from start node to finish, otherwise go backwards.
    */
	public void createBreadthFirstSkeleton(Node p_startNode, boolean p_forward) throws WorkflowException {

		m_visited = new ArrayList();
		m_cameFrom = new ArrayList();
		m_visited.ensureCapacity(20);
		m_cameFrom.ensureCapacity(20);

		// Nodes are deduplicated by name, not by object identity, so two distinct nodes with the
		// same name are visited once.
		HashSet l_done = new HashSet();

		m_visited.add(p_startNode);
		l_done.add(p_startNode.getName());
		// The start node has no discoverer, so its slot is null; getPathTo stops at index 0 for
		// this reason.
		m_cameFrom.add(null);

		// The size is re-read on every pass because newly discovered nodes are appended to the
		// list being iterated, which makes it act as the BFS queue.
		for (int l_i = 0; l_i < m_visited.size(); l_i++) {
			Node[] l_follow;
			if (p_forward)
				l_follow = ((Node) m_visited.get(l_i)).getSuccessorNodes();
			else
				l_follow = ((Node) m_visited.get(l_i)).getPredecessorNodes();

			for (int l_j = 0; l_j < l_follow.length; l_j++)
				if (!l_done.contains(l_follow[l_j].getName())) {
					m_visited.add(l_follow[l_j]);
					l_done.add(l_follow[l_j].getName());
					m_cameFrom.add(m_visited.get(l_i));
				}
		}

        // Both lists grow in lockstep, so a size mismatch means that invariant was broken.
        if (m_visited.size()!=m_cameFrom.size()) throw new WorkflowException("createBreadthFirstSkeleton assert failed");
	}

	/**
		Return the order in which nodes were visited in the graph traversal algorithm.
	*/
	public Node[] getFlattenedSkeleton() {
		return (Node[]) m_visited.toArray(new Node[0]);
	}

	/**
		Return node from which given node was discovered.
	*/
	public Node getCameFrom(Node p_node) throws WorkflowException {
		for (int l_i=0; l_i<m_visited.size(); l_i++)
			if (m_visited.get(l_i).equals(p_node))
				return (Node)m_cameFrom.get(l_i);

		// Lookup is linear and uses equals, so it costs O(n) per call and getPathTo is O(n
		// squared) in the worst case.
		throw new WorkflowException("Node " + p_node.getName() + " not contained in the graph skeleton");
	}


	/**
		Get path between start node and the given node, as specified with the
		createBreadthFirstSkeleton() method.
	*/
	public Node[] getPathTo(Node p_node) throws WorkflowException {
		HashSet l_allNodes = new HashSet();
		l_allNodes.addAll(m_visited);

		if (!l_allNodes.contains(p_node))
			return null;
		if (m_visited.size() == 0)
			return null;

		ArrayList l_res = new ArrayList();
		l_res.add(p_node);
		Node l_node = p_node;
		// The walk follows discoverers back to the start node, which is always at index 0; the
		// result is then reversed so the path runs from start to p_node.
		while (!l_node.equals(m_visited.get(0))) {
			l_node = getCameFrom(l_node);
			l_res.add(l_node);
		}

		ArrayList l_out = new ArrayList();
		for (int i=l_res.size()-1; i>=0; i--)
			l_out.add(l_res.get(i));

		return (Node[])l_out.toArray(new Node[0]);
	}

    private ArrayList m_visited = new ArrayList();
    private ArrayList m_cameFrom = new ArrayList();
}
