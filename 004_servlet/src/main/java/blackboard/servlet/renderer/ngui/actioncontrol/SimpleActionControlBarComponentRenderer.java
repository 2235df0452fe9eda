package blackboard.servlet.renderer.ngui.actioncontrol;

import blackboard.servlet.renderer.BaseRenderer;

/**
 * Renders a simple component (markup supplied by the page) of its action control bar.
 */
public abstract class SimpleActionControlBarComponentRenderer extends BaseRenderer
{
}
