package blackboard.platform.institutionalhierarchy;

import blackboard.data.user.User;
import blackboard.platform.security.SystemRole;

import java.util.ArrayList;
import java.util.List;

/**
 * An administrator of a node: the user and the system roles the user holds on the node.
 */
public class NodeAdministrator
{
  private final User _nodeAdmin;
  private final List<SystemRole> _adminSystemRoles;

  public NodeAdministrator( User nodeAdmin, List<SystemRole> adminSystemRoles )
  {
    _nodeAdmin = nodeAdmin;
    // A null role list becomes an empty one, so the getter never returns null; a non-null list is
    // kept as given, not copied.
    _adminSystemRoles = null == adminSystemRoles ? new ArrayList<SystemRole>() : adminSystemRoles;
  }

  public User getNodeAdmin()
  {
    return _nodeAdmin;
  }

  public List<SystemRole> getAdminSystemRoles()
  {
    return _adminSystemRoles;
  }
}
