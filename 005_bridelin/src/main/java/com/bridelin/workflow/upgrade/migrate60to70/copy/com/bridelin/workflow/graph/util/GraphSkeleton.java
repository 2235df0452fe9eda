package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * GraphSkeleton represents a breadth-first flattening of process
 * graph from some staring node. Each entry will also contain the
 * node from which we got to this node (to construct actual graph).
 * The cameFrom array is a flattened representation of a tree.
 * Each entry in the cameFrom array is the parent of the node
 * at the same index in the visited array.
 */
public class GraphSkeleton
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/util/GraphSkeleton.java#4 $");
   }

   /**
    * The skeleton is empty until createBreadthFirstSkeleton is called.
    */
   public GraphSkeleton()
   {
   }
   
   /**
    * Generates the flattened node skeleton in breadth-first manner
    * from the start node on, following successors if p_forward is true
    * and predecessors otherwise.
    *
    * The nodes will be stored in an ArrayList in a breadth-first manner:
    *
    *                    0
    *            1             2
    *        3      4       5      6
    *        
    * Will be flattened into vector of length 7 with start element being 0.
    * So if we access this graph recursively, then we have to start with element
    * at index 0 and launch query  getSucc(0). This will give us 1 and 2 which
    * can be next queried. 1 will give us 3 and 4 which can then be queried. Note
    * that we cannot get increase in index by following successor pointers of 2.
    * So we need some pointer into array of node which we are traversing (an index).
    */
   public void createBreadthFirstSkeleton(Node p_startNode, boolean p_forward) throws WorkflowException
   {
      // Each call starts over, discarding any earlier skeleton.
      m_visited = new ArrayList();
      m_cameFrom = new ArrayList();
      
      // Initialize these 2 arrays to sizes which should prbly be enough for most of the flows.
      m_visited.ensureCapacity(20);
      m_cameFrom.ensureCapacity(20);
      
      HashSet l_done = new HashSet();
      m_visited.add(p_startNode);
      // Nodes are deduplicated by name, not by identity, so two nodes sharing a name are visited
      // only once.
      l_done.add(p_startNode.getName());
      m_cameFrom.add(null); // Starting node have null parent.
      Node[] l_follow;
      // Do the breadth first search
      for (int l_i = 0; l_i < m_visited.size(); l_i++)
      {
         if (p_forward)
         {
            l_follow = ((Node) m_visited.get(l_i)).getSuccessorNodes();
         }
         else
         {
            l_follow = ((Node) m_visited.get(l_i)).getPredecessorNodes();
         } //if-else

         for (int l_j = 0; l_j < l_follow.length; l_j++)
         {
            if (!l_done.contains(l_follow[l_j].getName()))
            {
               m_visited.add(l_follow[l_j]);
               l_done.add(l_follow[l_j].getName());
               // m_cameFrom is appended at the same moment as m_visited, so each parent sits at
               // the same index as its child.
               m_cameFrom.add(m_visited.get(l_i));
            } //if
         } //for
      } //for
      
      // When this method finishes, m_visited and m_cameFrom should be same length
      // So we just check this and if we ever throw exception then we know something is
      // wrong.
      if (m_visited.size() != m_cameFrom.size())
      {
         throw new WorkflowException("createBreadthFirstSkeleton assert failed");
      } //if 
      

   } //createBreadthFirstSkeleton()
   
   public Node[] getFlattenedSkeleton()
   {
      return (Node[]) m_visited.toArray(new Node[0]);
   }

    public Node getCameFrom(Node p_node) throws WorkflowException
    {
        for (int l_i = 0; l_i < m_visited.size(); l_i++)
        {
            // This is a linear search using equals; the first match wins.
            if (m_visited.get(l_i).equals(p_node))
                return (Node) m_cameFrom.get(l_i);
        }

        throw new WorkflowException("Node " + p_node.getName() + " not contained in the graph skeleton");
    }

    /**
     * Returns the path from the start node to the given node, or null if the
     * node is not contained in this skeleton.
     *
     * @param p_node node whose path we want to get
     */
    public Node[] getPathTo(Node p_node) throws WorkflowException
    {

        HashSet l_allNodes = new HashSet();
        l_allNodes.addAll(m_visited);
        
        // If m_visited is empty, contains already fails, so the size check never decides the
        // result.
        if(!l_allNodes.contains(p_node) ||  m_visited.size() == 0 )
            return null;
        else    // Walk back from the node to the start node
        {
            ArrayList l_res = new ArrayList();
            Node l_node = p_node;

            l_res.add(p_node);
            // The walk ends at the start node at index 0. Each step moves to a node found earlier
            // in the breadth-first order, so the loop always finishes.
            while (!l_node.equals(m_visited.get(0)))
            {
                l_node = getCameFrom(l_node);
                l_res.add(l_node);
            }
            // Now return the list of nodes which is reversed (start is first and end is last)
            ArrayList l_out = new ArrayList();
            // The path was gathered from the end back to the start, so it is reversed here. For
            // the tree in the comment above, the path to node 5 comes back as 0, 2, 5.
            for (int i = l_res.size() - 1; i >= 0; i--)
            {
                l_out.add(l_res.get(i));
            }
            return (Node[]) l_out.toArray(new Node[0]);

        }

    }

    private ArrayList m_visited = new ArrayList();
    private ArrayList m_cameFrom = new ArrayList();
} //GraphSkeleton
