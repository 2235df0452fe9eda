package blackboard.data.navigation;

import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.impl.TabGroupDAO;
import blackboard.persist.navigation.impl.TabGroupInstRolesDAO;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Access checks for a tab group: a group that is restricted to roles is open only to users
 * holding one of its institution roles.
 */
public class TabGroupControl
{
  private final TabGroup _tabGroup;

  private TabGroupControl( TabGroup tabGroup )
  {
    _tabGroup = tabGroup;
  }

  public static TabGroupControl createInstance( TabGroup tabGroup )
  {
    return new TabGroupControl( tabGroup );
  }

  public TabGroup getTabGroup()
  {
    return _tabGroup;
  }

  /**
   * True when the group is open to users of the given institution role.
   */
  public boolean userHasAccess( Id roleId )
  {
    // Unrestricted groups are open to everyone, including a null role, and cost no query.
    if ( !_tabGroup.isRestrictToRoles() )
    {
      return true;
    }
    // A restricted group with no role rows is closed to every role. The rows are reloaded on each
    // call.
    return loadRoleIds().contains( roleId );
  }

  /**
   * True when the group is open to the user of the current context, through any of the user's
   * institution roles.
   */
  public boolean userHasAccess()
  {
    if ( !_tabGroup.isRestrictToRoles() )
    {
      return true;
    }
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a user in the context, a restricted group is closed.
    if ( ctx.getUser() == null )
    {
      return false;
    }
    // Loaded once before the scan. One match among all of the user's portal roles is enough, not
    // only the primary role.
    Set<Id> groupRoles = loadRoleIds();
    try
    {
      for ( PortalRole role : PortalRoleDbLoader.Default.getInstance().loadAllByUserId( ctx.getUser().getId() ) )
      {
        if ( groupRoles.contains( role.getId() ) )
        {
          return true;
        }
      }
    }
    catch ( PersistenceException e )
    {
      // A failed role lookup is logged and counts as no access.
      LogServiceFactory.getInstance().logError( "Could not load the portal roles of the user", e );
    }
    return false;
  }

  /**
   * The enabled tab groups open to users of the institution role.
   */
  public static List<TabGroup> getTabGroupsByRoleId( Id roleId )
  {
    List<TabGroup> result = new ArrayList<TabGroup>();
    // Keeps the loader's order. Each restricted group costs one query for its role rows.
    for ( TabGroup group : TabGroupDAO.get().loadEnabledTabGroups() )
    {
      if ( createInstance( group ).userHasAccess( roleId ) )
      {
        result.add( group );
      }
    }
    return result;
  }

  /**
   * The enabled tab groups open to the user of the current context.
   */
  public static List<TabGroup> getTabGroupsByUser()
  {
    List<TabGroup> result = new ArrayList<TabGroup>();
    // Keeps the loader's order. Each restricted group costs a query for its role rows and another
    // for the user's roles.
    for ( TabGroup group : TabGroupDAO.get().loadEnabledTabGroups() )
    {
      if ( createInstance( group ).userHasAccess() )
      {
        result.add( group );
      }
    }
    return result;
  }

  /**
   * The group's institution role Ids; duplicate rows collapse, and the set is empty when there are
   * none.
   */
  private Set<Id> loadRoleIds()
  {
    Set<Id> ids = new HashSet<Id>();
    for ( TabGroupInstRoles role : new TabGroupInstRolesDAO().loadByTabGroupId( _tabGroup.getId() ) )
    {
      ids.add( role.getInstitutionRoleId() );
    }
    return ids;
  }
}
