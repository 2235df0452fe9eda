/*
 * Declares one setter that hands an implementer its action control bar renderer.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;

public interface ActionControlBarRendererDelegate
{
  public void setActionControlBarRenderer(ActionControlBarRenderer actionControlBarRenderer);
}
