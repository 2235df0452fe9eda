package blackboard.util;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.List;

/**
 * One named permission (of a permission class taking a name and actions) as granted by a set of
 * permissions, prepared for display: its localized name and description, and the actions granted.
 */
public class PermissionDisplayBean
{
  /** Every action of the permission classes shown; each class keeps only the ones it knows. */
  private static final String ALL_ACTIONS = "create,modify,read,delete,get,set";

  private final String _name;
  private final String _displayName;
  private final String _description;
  private final List<String> _grantedActions = new ArrayList<String>();
  private final String _grantedActionString;

  /**
   * @param name the permission name, e.g. "announcement"
   * @param permClass the permission class; it must have a (String name, String actions) constructor
   * @param pinPerms the permissions granted
   * @param util the helper for the localized texts
   * @throws Exception if the permission class cannot be instantiated
   */
  public PermissionDisplayBean( String name, Class<?> permClass, Permissions pinPerms, PermissionDisplayUtil util )
      throws Exception
  {
    // Throws NoSuchMethodException when the class has no public (String, String) constructor.
    Constructor<?> ctor = permClass.getConstructor( String.class, String.class );
    // Building the permission with every action leaves getActions() listing only the actions this
    // class accepts. These are then tested one at a time.
    Permission all = (Permission) ctor.newInstance( name, ALL_ACTIONS );
    for ( String action : all.getActions().split( "," ) )
    {
      // Each action is tested alone, so it is listed only when the granted permissions imply that
      // action by itself. Empty entries from the split are skipped.
      if ( action.length() > 0 && pinPerms.implies( (Permission) ctor.newInstance( name, action ) ) )
      {
        _grantedActions.add( action );
      }
    }
    _name = name;
    _displayName = util.getPermissionName( all );
    _description = util.getPermissionDescription( all );
    // With nothing granted the string is empty. Otherwise the granted actions, e.g. "read,modify",
    // are joined into one permission so the helper localizes them together.
    _grantedActionString = _grantedActions.isEmpty()
        ? "" : util.getActionStringCommaDelimited( (Permission) ctor.newInstance( name, StringUtil.join( _grantedActions, "," ) ) );
  }

  public String getName()
  {
    return _name;
  }

  public String getDisplayName()
  {
    return _displayName;
  }

  public String getDescription()
  {
    return _description;
  }

  /**
   * @return true if at least one action of the permission is granted.
   */
  public boolean isGranted()
  {
    return !_grantedActions.isEmpty();
  }

  /**
   * @return the localized granted actions, comma separated.
   */
  public String getGrantedActions()
  {
    return _grantedActionString;
  }
}
