package blackboard.servlet.renderer.ngui.actioncontrol;

import blackboard.servlet.renderer.BaseRenderer;

/**
 * Renders one button of a page's action control bar.
 */
public abstract class ActionButtonRenderer extends BaseRenderer
{
}
