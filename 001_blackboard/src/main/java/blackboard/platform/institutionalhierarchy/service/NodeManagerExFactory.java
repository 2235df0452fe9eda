package blackboard.platform.institutionalhierarchy.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.service.impl.NodeManagerImpl;

/**
 * Use this factory to retrieve the internal managers of the institutional hierarchy.
 */
public class NodeManagerExFactory
{
  /**
   * One NodeManagerImpl is shared: it serves as NodeManager, NodeManagerEx and NodeAdminManager
   * alike.
   */
  private static final NodeManagerImpl NODE_MANAGER = new NodeManagerImpl();

  /**
   * The implementation is named by string, so renaming that class is not caught by the compiler.
   */
  private static final IFactory<NodeAssociationManagerEx> ASSOCIATION_MANAGER =
      SingletonFactory.getFactory( "blackboard.platform.institutionalhierarchy.service.impl.NodeAssociationManagerImpl" );

  private static final IFactory<NodeAffiliateManagerEx<NodeAffiliate>> AFFILIATE_MANAGER =
      SingletonFactory.getFactory( "blackboard.platform.institutionalhierarchy.service.impl.NodeAffiliateManagerImpl" );

  private NodeManagerExFactory()
  {
  }

  static NodeManagerImpl getNodeManagerImpl()
  {
    return NODE_MANAGER;
  }

  public static NodeManagerEx getNodeManagerEx()
  {
    return NODE_MANAGER;
  }

  public static NodeAdminManager getNodeAdminManager()
  {
    return NODE_MANAGER;
  }

  public static NodeAssociationManagerEx getAssociationManagerEx()
  {
    return ASSOCIATION_MANAGER.getInstance();
  }

  /**
   * @return the affiliate manager for the module's affiliate type
   */
  @SuppressWarnings( "unchecked" )
  public static <T extends NodeAffiliate> NodeAffiliateManagerEx<T> getAffiliateManagerEx( NodeAffiliateModule<T> module )
  {
    // One instance serves every module; the cast only restates the module's affiliate type and is
    // unchecked.
    return (NodeAffiliateManagerEx<T>) AFFILIATE_MANAGER.getInstance();
  }
}
