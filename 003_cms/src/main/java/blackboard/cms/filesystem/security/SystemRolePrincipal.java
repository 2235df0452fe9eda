package blackboard.cms.filesystem.security;

import blackboard.cms.bridelin.impl.BlackboardSystemRoleGroup;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of the users holding a system role.
 */
@PublicAPI
public class SystemRolePrincipal extends CSPrincipal
{
  private final BlackboardSystemRoleGroup _group;

  public SystemRolePrincipal(BlackboardSystemRoleGroup group)
  {
    super(group);
    // Typed reference to the same object held by the base class, so getSystemRole needs no cast.
    _group = group;
  }

  /**
   * @return the system role
   */
  public User.SystemRole getSystemRole()
  {
    return _group.getSystemRole();
  }
}
