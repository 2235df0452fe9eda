package blackboard.cms.bridelin.impl;

import blackboard.data.role.PortalRole;

/**
 * The document server group of the users holding an institution role. The principal ID is the
 * prefix followed by the role Id's external string.
 */
public class BlackboardInstitutionRoleGroup extends BaseGroup
{
  public static final String PRINCIPAL_ID_PREFIX = "G:IR:";

  private final PortalRole _role;

  public BlackboardInstitutionRoleGroup(PortalRole role)
  {
    _role = role;
  }

  public PortalRole getPortalRole()
  {
    return _role;
  }

  /**
   * @return the group of the role, or null for a null role or the guest role: unauthenticated
   *         users have no group
   */
  public static BlackboardInstitutionRoleGroup buildBlackboardInstitutionRoleGroup(PortalRole role)
  {
    return (role == null || role.getIsGuest()) ? null : new BlackboardInstitutionRoleGroup(role);
  }

  @Override
  public String getIdentifier()
  {
    // findGroupBase rebuilds the role's Id from this string with PortalRole.DATA_TYPE.
    return _role.getId().toExternalString();
  }

  @Override
  public String getDisplayTitle()
  {
    return _role.getDescription();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  @Override
  public String getDisplayName()
  {
    return _role.getRoleName();
  }

  @Override
  public String getID()
  {
    // The role ID, which is not the Id the principal ID is built from.
    return _role.getRoleID();
  }
}
