package blackboard.data.navigation;

import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Access checks for one entry of a tool palette. The entries of a palette are the navigation
 * items of the palette's family.
 */
public class PaletteItemControl
{
  private final PaletteItem _paletteItem;
  private final NavigationItemControl _nic;

  private PaletteItemControl( NavigationItem navItem )
  {
    // An item with a non-empty application becomes an APPLICATION entry; any other item becomes a
    // LINK.
    _paletteItem = new PaletteItem( navItem.getInternalHandle(),
                                    StringUtil.notEmpty( navItem.getApplication() ) ? PaletteItem.Type.APPLICATION
                                                                                     : PaletteItem.Type.LINK );
    // The wrapped control has no tab id, so entry addresses get no tab_id parameter.
    _nic = NavigationItemControl.createInstance( navItem );
  }

  /**
   * The entries of the palette with the given family.
   */
  public static List<PaletteItemControl> getPaletteItemControlList( String paletteFamily ) throws PersistenceException
  {
    List<PaletteItemControl> result = new ArrayList<PaletteItemControl>();
    // Entries follow the loader's order, and a family with no items gives an empty list.
    for ( NavigationItem navItem : NavigationItemDbLoader.Default.getInstance().loadByFamily( paletteFamily ) )
    {
      result.add( new PaletteItemControl( navItem ) );
    }
    return result;
  }

  public PaletteItem getPaletteItem()
  {
    return _paletteItem;
  }

  public NavigationItemControl getNavigationItemControl()
  {
    return _nic;
  }

  public boolean isAvailable()
  {
    return _nic.isAvailable();
  }

  /**
   * True when the user of the request may use the entry.
   */
  public boolean userHasAccess( HttpServletRequest request )
  {
    return _nic.userHasAccess();
  }
}
