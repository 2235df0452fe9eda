package blackboard.platform.security;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * An entitlement granted to a role, identified by the role's identifier string.
 */
public class RoleEntitlement extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(RoleEntitlement.class);

  private String roleIdentifier;
  private String entitlementUid;

  /**
   * Leaves both the role identifier and the uid null until they are set.
   */
  public RoleEntitlement()
  {
  }

  /** An entitlement whose role is set later. */
  public RoleEntitlement(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }

  /**
   * Neither value is checked; null is stored as given.
   */
  public RoleEntitlement(String roleIdentifier, String entitlementUid)
  {
    this.roleIdentifier = roleIdentifier;
    this.entitlementUid = entitlementUid;
  }

  public String getRoleIdentifier()
  {
    return roleIdentifier;
  }

  public void setRoleIdentifier(String roleIdentifier)
  {
    this.roleIdentifier = roleIdentifier;
  }

  public String getEntitlementUid()
  {
    return entitlementUid;
  }

  public void setEntitlementUid(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }
}
