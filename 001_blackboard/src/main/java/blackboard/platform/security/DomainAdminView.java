package blackboard.platform.security;

import blackboard.data.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * What a domain administrator sees: the administrator, the system roles held in the domains and
 * the administration tabs and domains shown.
 */
public class DomainAdminView
{
  private final User _adminUser;
  private final List<SystemRole> _systemRoles;
  private final List<String> _tabIds;
  private final List<String> _domainIds;

  public DomainAdminView(User adminUser, List<SystemRole> systemRoles, List<String> tabIds, List<String> domainIds)
  {
    _adminUser = adminUser;
    // A null list becomes an empty one, so the getters never return null. A list that is passed in
    // is kept as is, not copied, so later changes by the caller show through the getters.
    _systemRoles = (systemRoles == null) ? new ArrayList<SystemRole>() : systemRoles;
    _tabIds = (tabIds == null) ? new ArrayList<String>() : tabIds;
    _domainIds = (domainIds == null) ? new ArrayList<String>() : domainIds;
  }

  public User getAdminUser()
  {
    return _adminUser;
  }

  public List<SystemRole> getSystemRoles()
  {
    return _systemRoles;
  }

  public List<String> getTabIds()
  {
    return _tabIds;
  }

  public List<String> getDomainIds()
  {
    return _domainIds;
  }
}
