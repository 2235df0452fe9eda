package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Associates objects (courses, organizations, modules...) with nodes of the institutional hierarchy.
 */
public interface NodeAssociationManagerEx
{
  /**
   * Adds associations of the object with the nodes.
   */
  public void associateToNodes( Id objectId, ObjectType objectType, List<Id> nodeIds )
    throws PersistenceException, InstitutionalHierarchyException;

  /**
   * Makes the node the object's primary node; null clears it.
   */
  public void updatePrimaryNode( Id objectId, ObjectType objectType, Id primaryNodeId )
    throws PersistenceException, InstitutionalHierarchyException;

  /**
   * Removes the object's associations with nodesToDelete, then adds those with nodesToAdd.
   */
  public void updateAssociations( Id objectId, ObjectType objectType, List<Id> nodesToDelete, List<Id> nodesToAdd )
    throws PersistenceException, InstitutionalHierarchyException;

  /**
   * @return the object's primary node, or null
   */
  public Id loadPrimaryNodeId( Id objectId, ObjectType objectType ) throws PersistenceException;
}
