package blackboard.cms.filesystem.security;

import blackboard.cms.bridelin.impl.BlackboardInstitutionRoleGroup;
import blackboard.data.role.PortalRole;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of the users holding an institution role.
 */
@PublicAPI
public class PortalRolePrincipal extends CSPrincipal
{
  private final BlackboardInstitutionRoleGroup _group;

  public PortalRolePrincipal(BlackboardInstitutionRoleGroup group)
  {
    super(group);
    // Typed reference to the same object held by the base class, so getPortalRole needs no cast.
    _group = group;
  }

  /**
   * @return the institution role
   */
  public PortalRole getPortalRole()
  {
    return _group.getPortalRole();
  }
}
