package blackboard.platform.institutionalhierarchy.service;

/**
 * Use this factory to retrieve the managers of the institutional hierarchy.
 */
public class NodeManagerFactory
{
  private NodeManagerFactory()
  {
  }

  public static NodeManager getHierarchyManager()
  {
    // The same shared instance NodeManagerExFactory hands out, under the public interface.
    return NodeManagerExFactory.getNodeManagerImpl();
  }

  public static NodeAssociationManagerEx getAssociationManager()
  {
    return NodeManagerExFactory.getAssociationManagerEx();
  }
}
