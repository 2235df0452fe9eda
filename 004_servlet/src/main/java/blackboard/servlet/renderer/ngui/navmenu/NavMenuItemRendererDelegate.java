/*
 * Callback that hands a navigation menu item renderer to its collector.
 */
package blackboard.servlet.renderer.ngui.navmenu;

public interface NavMenuItemRendererDelegate
{
  public abstract void addNavMenuItemRenderer(NavMenuItemRenderer navMenuItem);
}
