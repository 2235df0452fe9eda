package blackboard.data.navigation;

import blackboard.util.UrlUtil;

/**
 * Builds the address of a portal tab: the tab's own URL for an HREF tab, else the tab page
 * showing the tab's modules.
 */
public class TabControl
{
  private final Tab _tab;

  private TabControl( Tab tab )
  {
    _tab = tab;
  }

  public static TabControl createInstance( Tab tab )
  {
    // A null tab yields null rather than a control, so callers must check the result.
    return ( tab == null ) ? null : new TabControl( tab );
  }

  public Tab getTab()
  {
    return _tab;
  }

  public String getUrl()
  {
    // HREF tabs link straight to their stored URL; every other type opens the tab page with tab_id
    // set to the tab's external id.
    if ( _tab.getType() == Tab.Type.HREF )
    {
      return _tab.getUrl();
    }
    return UrlUtil.addParameterToUrl( "/webapps/portal/execute/tabs/tabAction", "tab_id",
                                      _tab.getId().toExternalString(), false );
  }
}
