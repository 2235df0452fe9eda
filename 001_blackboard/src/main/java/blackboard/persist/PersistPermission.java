package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * A permission that controls loading, creating, modifying and deleting
 * persisted objects.
 */
@PublicAPI
public class PersistPermission extends BasicPermission
{
  private String _actions;

  private static final int NONE = 0x0000;
  private static final int LOAD = 0x0001;
  private static final int CREATE = 0x0002;
  private static final int MODIFY = 0x0004;
  private static final int DELETE = 0x0008;
  private static final int PERSIST = CREATE | MODIFY;

  private int _perm;

  /**
   * Objects of this class protect database objects from access if necessary.
   *
   * @param name of permission
   * @param actions semantics for permission
   */
  public PersistPermission(String name, String actions)
  {
    // The name is lowercased so implies() name comparison is case-insensitive on the stored side.
    super(name.toLowerCase(), actions);
    _actions = actions;
    // Replaces the raw actions string with the normalized list.
    normalizeActions();
  }

  /**
   * Determines if the permission implies the passed in permission.
   * The permission is implied when both have the same name and this
   * permission holds every action of the passed in permission.
   *
   * @return true if implied, false otherwise
   */
  public @Override boolean implies(Permission p)
  {
    if (!(p instanceof PersistPermission)) { return false; }

    PersistPermission temp = (PersistPermission) p;

    // filter ACTION
    return (this.getName().equals(p.getName()) && temp._perm != NONE && (_perm & temp._perm) == temp._perm);
  }

  public @Override String getActions()
  {
    return _actions;
  }

  /**
   * This method normalizes the passed in actions string
   * into an internal bit set representation of each permission
   */
  private void normalizeActions()
  {
    StringBuilder result = new StringBuilder();

    _perm = NONE;

    // If there are no actions, then do nothing
    if (_actions == null || _actions.length() == 0)
    {
      return;
    }

    // Get the all equal*
    if(_actions.equals("*"))
    {
      // Only the exact string "*" grants everything; "*" inside a longer list is ignored.
      _perm = CREATE|MODIFY|LOAD|DELETE;
      result.append("create,modify,read,delete");
      return;
    }

    // Matching is by substring, so any action text containing "create" counts.
    if(_actions.toLowerCase().indexOf("create") != -1)
    {
      result.append("create");
      _perm |= CREATE;
    }
    if(_actions.toLowerCase().indexOf("modify") != -1)
    {
      if(result.length() > 0) { result.append(","); }
      result.append("modify");
      _perm |= MODIFY;
    }
    if(_actions.toLowerCase().indexOf("read") != -1)
    {
      if(result.length() > 0) { result.append(","); }
      result.append("read");
      _perm |= LOAD;
    }
    if(_actions.toLowerCase().indexOf("persist") != -1)
    {
      if(result.length() > 0) { result.append(","); }
      // "persist" with "create" or "modify" also present leaves duplicates in the string, though
      // the bits are the same.
      result.append("create,modify");
      _perm |= PERSIST;
    }
    if(_actions.toLowerCase().indexOf("delete") != -1)
    {
      if(result.length() > 0) {result.append(",");}
      result.append("delete");
      _perm |= DELETE;
    }
    _actions = result.toString();
  }
}
