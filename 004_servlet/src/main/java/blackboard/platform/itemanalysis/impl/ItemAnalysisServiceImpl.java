package blackboard.platform.itemanalysis.impl;

import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.itemanalysis.ItemAnalysisService;
import blackboard.servlet.data.ngui.ContextMenuItem;

/**
 * Item analysis is the tool a plug-in installs as a link of type item_analysis (a navigation item of the subgroup
 * {@link NavigationItemSubgroup#ItemAnalysis}): it can be run when such an item is available and the current user
 * holds its entitlement, and it is opened from a test's context menu at the item's address.
 */
public class ItemAnalysisServiceImpl implements ItemAnalysisService
{
  @Override
  public boolean isAvailable()
  {
    // Queries the navigation items on every call. Nothing is cached.
    return getTool() != null;
  }

  @Override
  public Object getContextMenuItem()
  {
    NavigationItemControl tool = getTool();
    // No item is both available and accessible to the user, so there is no menu entry.
    if ( tool == null )
    {
      return null;
    }
    ContextMenuItem item = new ContextMenuItem();
    item.setTitle( tool.getLabel() );
    item.setUrl( tool.getUrl() );
    // The navigation item's handle identifies the menu entry.
    item.setId( tool.getHandle() );
    return item;
  }

  private static NavigationItemControl getTool()
  {
    try
    {
      // The first item that is available and that the current user may access wins. Later ones are
      // never looked at.
      for ( NavigationItem navItem : NavigationItemDbLoader.Default.getInstance()
          .loadBySubgroup( NavigationItemSubgroup.ItemAnalysis.getSubgroup() ) )
      {
        NavigationItemControl control = NavigationItemControl.createInstance( navItem );
        if ( control.isAvailable() && control.userHasAccess() )
        {
          return control;
        }
      }
      return null;
    }
    catch ( PersistenceException e )
    {
      // Rethrown unchecked, because neither service method declares a checked exception.
      throw new PersistenceRuntimeException( "Unable to load the item analysis tool", e );
    }
  }
}
