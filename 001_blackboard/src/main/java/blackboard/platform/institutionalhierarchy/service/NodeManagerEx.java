package blackboard.platform.institutionalhierarchy.service;

/**
 * Internal operations on the institutional hierarchy.
 */
public interface NodeManagerEx
{
  /**
   * Recomputes which objects are indirectly (through a descendant node) associated with each node.
   */
  public void rebuildIndirectAssociations() throws InstitutionalHierarchyException;
}
