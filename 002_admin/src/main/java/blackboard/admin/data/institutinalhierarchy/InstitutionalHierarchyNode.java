package blackboard.admin.data.institutinalhierarchy;

import blackboard.persist.DataType;

/**
 * Data type of an institutional hierarchy node (mi_node), as counted, disabled and purged per data source.
 */
public final class InstitutionalHierarchyNode
{
  public static final DataType DATA_TYPE = new DataType(InstitutionalHierarchyNode.class);

  /**
   * Not instantiable; the class exists only to key its DataType.
   */
  private InstitutionalHierarchyNode()
  {
  }
}
