package blackboard.platform.institutionalhierarchy;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;

/**
 * Entitlements of the institutional hierarchy, which a user may hold system-wide or as an
 * administrator of a node.
 */
public enum InstitutionalHierarchyEntitlement
{
  /**
   * Each constant carries the uid looked for among the user's node administrator entitlements;
   * editing a uid changes which permission is checked.
   */
  HierarchyMgrView( "system.institutionalhierarchy.VIEW" ),
  HierarchyMgrModify( "system.institutionalhierarchy.MODIFY" ),
  CourseAddToNode( "system.institutionalhierarchy.course.CREATE" ),
  OrganizationAddToNode( "system.institutionalhierarchy.organization.CREATE" ),
  ModuleAddToNode( "system.institutionalhierarchy.module.CREATE" );

  private final String _uid;

  private InstitutionalHierarchyEntitlement( String uid )
  {
    _uid = uid;
  }

  public String getEntitlementUid()
  {
    return _uid;
  }

  public Entitlement getEntitlement()
  {
    // A new Entitlement is built from the uid on every call.
    return new Entitlement( _uid );
  }

  /**
   * @return true when the current user holds the entitlement on the node, through the system roles
   *         held as administrator of it or of a node above it
   */
  public boolean isEntitled( Id nodeId )
  {
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // An invalid user id or node id means not entitled, with no database lookup.
    if ( !Id.isValidPkId( userId ) || !Id.isValidPkId( nodeId ) )
    {
      return false;
    }
    EntitlementList entitlements = new EntitlementList();
    try
    {
      // Fills the fresh list with what the user holds as administrator for this node; a
      // persistence failure is rethrown unchecked.
      NodeManagerExFactory.getNodeAdminManager().addUserNodeAdminEntitlements( nodeId, userId, entitlements );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    return entitlements.has( getEntitlement() );
  }
}
