package blackboard.servlet.renderer.ngui;

import blackboard.data.navigation.NavigationItemControl;

/**
 * Implemented by tags that take the renderer of a view toggle nested in them, and tell it the
 * navigation item of the page.
 */
public interface ViewToggleRendererDelegate
{
  public void setViewToggleRenderer(ViewToggleRenderer viewToggleRenderer);

  /**
   * Lets the nested view toggle read the navigation item of the page.
   */
  public NavigationItemControl getNavigationItemControl();
}
