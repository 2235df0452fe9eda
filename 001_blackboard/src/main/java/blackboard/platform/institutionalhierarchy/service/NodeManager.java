package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.impl.NodeSearch;

import java.util.List;

/**
 * Reads and changes the nodes of the institutional hierarchy.
 */
public interface NodeManager
{
  public void saveNode( Node nodeBean ) throws InstitutionalHierarchyException, PersistenceException;

  public boolean isRootNode( Id nodeId ) throws PersistenceException;

  public Node loadRootNode();

  public void deleteNodes( List<Id> nodeIds ) throws InstitutionalHierarchyException;

  /**
   * Makes the destination node the new parent of the source node.
   */
  public void moveNode( Id sourceNodeId, Id destinationNodeId ) throws InstitutionalHierarchyException;

  public Node loadNodeById( Id nodeId ) throws KeyNotFoundException, PersistenceException;

  /**
   * Throws KeyNotFoundException when no node has the batch uid.
   */
  public Node loadNodeByBatchUid( String batchUID ) throws KeyNotFoundException, PersistenceException;

  /**
   * @param closestRelationFirst true to start with the parent, false to start with the root
   */
  public List<Node> loadNodeAncestry( Id nodeId, boolean closestRelationFirst ) throws PersistenceException;

  public boolean hasChildren( Id nodeId ) throws PersistenceException;

  /**
   * Only direct children; loadAllChildren returns descendants at every depth.
   */
  public List<Node> loadImmediateChildren( Id nodeId );

  public List<Node> loadAllChildren( Id nodeId ) throws PersistenceException;

  /**
   * Returns the nodes whose field chosen by the search matches it.
   */
  public List<Node> searchNode( NodeSearch search );

  /**
   * @return true when the hierarchy is licensed and has nodes below the root
   */
  public boolean isInstitutionalHierarchyAvailable() throws PersistenceException;
}
