package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ui.strategy.UiStrategy;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.GroupResolver;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.UserResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a navigation item for display: its label, URL (with the current tab), icon and target,
 * its place in the navigation tree (an item's family is the handle of its parent), and whether
 * the user may use it.
 */
public class NavigationItemControl
{
  private final NavigationItem _navItem;
  private final String _tabId;
  /**
   * Values are stored for callers and never read by this class itself.
   */
  private final Map<String, Object> _attributes = new HashMap<String, Object>();
  private UiStrategy _uiStrategy;
  /**
   * Cached after the first successful load and never refreshed, so later changes to the stored
   * family are not seen.
   */
  private NavigationItemControl _parent;
  /**
   * Filled on first use and then returned as the same list object each time.
   */
  private List<NavigationItemControl> _ancestors;

  /**
   * tabId may be null, in which case getUrl() leaves addresses unchanged.
   */
  private NavigationItemControl( NavigationItem navItem, String tabId )
  {
    _navItem = navItem;
    _tabId = tabId;
  }

  public static NavigationItemControl createInstance( NavigationItem navItem )
  {
    return new NavigationItemControl( navItem, null );
  }

  public static NavigationItemControl createInstance( NavigationItem navItem, String tabId )
  {
    return new NavigationItemControl( navItem, tabId );
  }

  public static NavigationItemControl createInstance( String internalHandle )
      throws KeyNotFoundException, PersistenceException
  {
    return createInstance( internalHandle, null );
  }

  public static NavigationItemControl createInstance( String internalHandle, String tabId )
      throws KeyNotFoundException, PersistenceException
  {
    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( internalHandle );
    return new NavigationItemControl( navItem, tabId );
  }

  public NavigationItem getNavigationItem()
  {
    return _navItem;
  }

  public String getHandle()
  {
    return _navItem.getInternalHandle();
  }

  public String getLabel()
  {
    return _navItem.getLabel();
  }

  /**
   * The label shown in the given context; navigation item labels do not vary by context.
   */
  public String getLabel( Course course, User user, Group group )
  {
    return getLabel();
  }

  /**
   * The label shown to the user.
   */
  public String getUserLabel()
  {
    return getLabel();
  }

  public String getDescription()
  {
    return _navItem.getDescription();
  }

  public String getLargeIcon()
  {
    return _navItem.getSrc();
  }

  /**
   * The item's address; the current tab id is added to relative addresses.
   */
  public String getUrl()
  {
    String href = _navItem.getHref();
    // Addresses are returned as they are when empty, when no tab is set, or when they are script
    // URLs. The prefix check ignores case, so "JavaScript:" is also left alone. With tab id _2_1,
    // a relative address gets tab_id=_2_1 added as a parameter.
    if ( StringUtil.isEmpty( href ) || StringUtil.isEmpty( _tabId ) || href.toLowerCase().startsWith( "javascript:" ) )
    {
      return href;
    }
    return UrlUtil.addParameterToUrl( href, "tab_id", _tabId, false );
  }

  /**
   * The item's address (see {@link #getUrl()}) with the course, user and group placeholders it
   * carries resolved for the given context; null arguments leave their placeholders unresolved.
   */
  public String getUrl( Course course, User user, Group group )
  {
    String url = getUrl();
    if ( StringUtil.isEmpty( url ) )
    {
      return url;
    }
    Resolver resolver = Resolver.getBaseResolver();
    resolver.registerResolverComponent( new CourseResolver( course ) );
    resolver.registerResolverComponent( new UserResolver( user ) );
    resolver.registerResolverComponent( new GroupResolver( group ) );
    return resolver.resolve( url );
  }

  /**
   * For an item without an address of its own, the address of its first child the user may use;
   * otherwise null.
   */
  public String getRedirectUrl() throws PersistenceException
  {
    // An item with an address of its own never redirects, even when it has children.
    if ( StringUtil.notEmpty( _navItem.getHref() ) )
    {
      return null;
    }
    for ( NavigationItemControl child : loadChildren() )
    {
      // Children are tried in the order the loader returns them. The first one that is visible,
      // has its tool enabled, is open to the user and has an address wins. Its address carries
      // this control's tab id.
      if ( child.isNavItemAndToolAvailable() && child.userHasAccess() && StringUtil.notEmpty( child.getUrl() ) )
      {
        return child.getUrl();
      }
    }
    return null;
  }

  /**
   * "_blank" for items that open in a new window, else null.
   */
  public String getTarget()
  {
    return _navItem.getLaunchInd() ? "_blank" : null;
  }

  /**
   * The item whose handle is this item's family, or null for a top item. A failed load is thrown
   * unchecked, as callers use the parent inline.
   */
  public NavigationItemControl loadParent()
  {
    // Only a found parent is cached. A top item or a missing family is looked up again on every
    // call.
    if ( _parent == null )
    {
      String family = _navItem.getFamily();
      // An item whose family is its own handle counts as a top item, which stops the ancestor walk
      // there.
      if ( StringUtil.isEmpty( family ) || family.equals( getHandle() ) )
      {
        return null;
      }
      try
      {
        _parent = new NavigationItemControl( NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( family ),
                                             _tabId );
      }
      catch ( KeyNotFoundException e )
      {
        // A family that names no stored item counts as having no parent rather than as an error.
        return null;
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
    }
    return _parent;
  }

  /**
   * The chain of parents, nearest first.
   */
  public List<NavigationItemControl> loadAncestors() throws PersistenceException
  {
    if ( _ancestors == null )
    {
      List<NavigationItemControl> ancestors = new ArrayList<NavigationItemControl>();
      NavigationItemControl current = loadParent();
      // The cap of 50 stops the walk when families form a loop of more than one item. Any
      // ancestors beyond 50 are dropped.
      while ( current != null && ancestors.size() < 50 )
      {
        ancestors.add( current );
        current = current.loadParent();
      }
      // Callers that change the returned list change this cached copy.
      _ancestors = ancestors;
    }
    return _ancestors;
  }

  /**
   * The items whose family is this item's handle.
   */
  public List<NavigationItemControl> loadChildren() throws PersistenceException
  {
    return loadChildrenByfamilyAndComponentType( null );
  }

  /**
   * The items whose family is this item's handle and, when a type is given, of that component
   * type.
   */
  public List<NavigationItemControl> loadChildrenByfamilyAndComponentType( NavigationItem.ComponentType type )
      throws PersistenceException
  {
    List<NavigationItemControl> result = new ArrayList<NavigationItemControl>();
    for ( NavigationItem child : NavigationItemDbLoader.Default.getInstance().loadByFamily( getHandle() ) )
    {
      // A null type keeps every child.
      if ( type == null || type.equals( child.getComponentType() ) )
      {
        // Children inherit this control's tab id, so their addresses carry the same tab.
        result.add( new NavigationItemControl( child, _tabId ) );
      }
    }
    return result;
  }

  /**
   * True when the current user holds the item's entitlement (items without one are open).
   */
  public boolean userHasAccess()
  {
    String uid = _navItem.getEntitlementUid();
    // Checks the current user. An item without an entitlement is open to everyone.
    return StringUtil.isEmpty( uid ) || SecurityUtil.userHasEntitlement( uid );
  }

  /**
   * True when the user holds the item's entitlement in the course.
   */
  public boolean userHasAccess( User user, Course course, CourseMembership membership )
  {
    String uid = _navItem.getEntitlementUid();
    if ( StringUtil.isEmpty( uid ) )
    {
      return true;
    }
    // Once an entitlement is set, a missing user or course denies access.
    if ( user == null || course == null )
    {
      return false;
    }
    return SecurityUtil.userHasEntitlement( user.getId(), course.getId(), new Entitlement( uid ) );
  }

  /**
   * True when the item is visible.
   */
  public boolean isNavItemAvailable()
  {
    return _navItem.getIsVisible();
  }

  /**
   * True when the item is visible and its tool is not disabled at system level.
   */
  public boolean isNavItemAndToolAvailable()
  {
    String app = _navItem.getApplication();
    // The system-level tool check runs only for items tied to an application.
    return isNavItemAvailable() && ( StringUtil.isEmpty( app ) || !NavigationApplicationUtil.filterNavigationApplication( app ) );
  }

  public boolean isAvailable()
  {
    return isNavItemAndToolAvailable();
  }

  public UiStrategy getUiStrategy()
  {
    return _uiStrategy;
  }

  public void setUiStrategy( UiStrategy uiStrategy )
  {
    _uiStrategy = uiStrategy;
  }

  public Object getAttribute( String name )
  {
    return _attributes.get( name );
  }

  public void setAttribute( String name, Object value )
  {
    _attributes.put( name, value );
  }
}
