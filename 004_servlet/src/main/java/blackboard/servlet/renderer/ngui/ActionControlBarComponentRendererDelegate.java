/*
 * Declares callbacks through which an implementer receives the parts of an action control bar:
 * action button renderers, action panel button beans, action menu renderers and simple component
 * renderers.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.ActionPanelButtonBean;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionButtonRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionMenuRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.SimpleActionControlBarComponentRenderer;

public interface ActionControlBarComponentRendererDelegate
{
  public void addActionButtonRenderers(ActionButtonRenderer actionButtonRenderers);

  /**
   * Unlike the other three methods, this one receives a data bean rather than a renderer.
   */
  public void addActionPanelButtonBean(ActionPanelButtonBean actionPanelButtonBean);

  public void addActionMenuRenderer(ActionMenuRenderer actionMenuRenderer);

  public void addSimpleActionControlBarComponentRenderer(SimpleActionControlBarComponentRenderer simpleActionControlBarComponentRenderer);
}
