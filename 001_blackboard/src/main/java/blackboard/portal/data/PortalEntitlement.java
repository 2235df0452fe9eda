package blackboard.portal.data;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Entitlements of the portal options (tab group management).
 */
public enum PortalEntitlement implements IEntitlement
{
  MANAGE_TAB_GROUPS_VIEW( "system.portaloptions.managetabgroups.VIEW" ),
  MANAGE_TAB_GROUPS_CREATE( "system.portaloptions.managetabgroups.CREATE" ),
  MANAGE_TAB_GROUPS_MODIFY( "system.portaloptions.managetabgroups.MODIFY" ),
  MANAGE_TAB_GROUPS_DELETE( "system.portaloptions.managetabgroups.DELETE" );

  private final EntitlementDelegate _delegate;

  /**
   * Each constant wraps one delegate built from its uid, and every method forwards to it. Renaming
   * a uid string changes which entitlement that constant checks.
   */
  private PortalEntitlement( String uid )
  {
    _delegate = new EntitlementDelegate( uid );
  }

  @Override
  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

  @Override
  public void checkEntitlement()
  {
    // Unlike isEntitled, which returns a boolean, the check methods leave the outcome of a missing
    // entitlement to the delegate.
    _delegate.checkEntitlement();
  }

  @Override
  public void checkEntitlement( String errMsg )
  {
    _delegate.checkEntitlement( errMsg );
  }

  @Override
  public Entitlement getEntitlement()
  {
    return _delegate.getEntitlement();
  }

  @Override
  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }
}
