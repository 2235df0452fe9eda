package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;

/**
 * Gives a new node the affiliate contexts of its parent, so that the node inherits the parent's
 * affiliate settings: each copy points at the same context override and node lock override as the
 * parent's context, and keeps its lock.
 */
public class NodeAffiliateManagerImpl<T extends NodeAffiliate> implements NodeAffiliateManagerEx<T>
{
  private final NodeAffiliateContextDAO _contextDao = new NodeAffiliateContextDAO();

  @Override
  public void createAffiliates( NodeAffiliateModule<T> module, NodeInternal node )
    throws PersistenceException, InstitutionalHierarchyException
  {
    Id parentId = node.getParentId();
    if ( !Id.isValid( parentId ) )
    {
      // The root node has nothing to inherit.
      return;
    }
    try
    {
      // Loads the parent's contexts for this module's affiliate type; each becomes one new context
      // on the child.
      for ( NodeAffiliateContext parentContext : _contextDao.loadAffiliateGroupContext( module.getAffiliateTypeIdentifier(),
                                                                                       parentId, null ) )
      {
        NodeAffiliateContext context = new NodeAffiliateContext();
        context.setNodeId( node.getId() );
        context.setAffiliateGroupId( parentContext.getAffiliateGroupId() );
        context.setAffiliateIdentifier( parentContext.getAffiliateIdentifier() );
        context.setAssociatedObjectType( parentContext.getAssociatedObjectType() );
        // Override and lock ids are copied rather than set to the new context, so the child
        // resolves to the same contexts; where the parent held its own lock, the child points at
        // the parent's context.
        context.setContextOverrideId( parentContext.getContextOverrideId() );
        context.setNodeLockOverrideId( parentContext.getNodeLockOverrideId() );
        context.setNodeLocked( parentContext.isNodeLocked() );
        _contextDao.persist( context );
      }
    }
    catch ( PersistenceRuntimeException e )
    {
      // Unchecked persistence failures are rethrown as the checked hierarchy exception, naming the
      // node.
      throw new InstitutionalHierarchyException( "Could not create the affiliates of node " + node.getId(), e );
    }
  }
}
