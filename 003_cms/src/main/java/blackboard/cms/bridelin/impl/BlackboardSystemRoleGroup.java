package blackboard.cms.bridelin.impl;

import blackboard.data.user.User;

/**
 * The document server group of the users holding a system role. The principal ID is the prefix
 * followed by the role identifier.
 */
public class BlackboardSystemRoleGroup extends BaseGroup
{
  public static final String PRINCIPAL_ID_PREFIX = "G:SR:";

  private final User.SystemRole _role;

  public BlackboardSystemRoleGroup(User.SystemRole role)
  {
    _role = role;
  }

  public User.SystemRole getSystemRole()
  {
    return _role;
  }

  /**
   * @return the group of the role, or null for a null role or the guest role: unauthenticated
   *         users have no group
   */
  public static BlackboardSystemRoleGroup buildBlackboardSystemRoleGroup(User.SystemRole role)
  {
    return (role == null || User.SystemRole.GUEST.equals(role)) ? null : new BlackboardSystemRoleGroup(role);
  }

  @Override
  public String getIdentifier()
  {
    // This identifier is also the title, the display name and the ID. findGroupBase maps it back
    // with User.SystemRole.fromFieldName.
    return _role.getIdentifier();
  }

  @Override
  public String getDisplayTitle()
  {
    return _role.getIdentifier();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  @Override
  public String getDisplayName()
  {
    return _role.getIdentifier();
  }

  @Override
  public String getID()
  {
    return _role.getIdentifier();
  }
}
