package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;

/**
 * Renders a drawer: a panel a page can slide open beside its content. A page component supplies
 * it to the enclosing page tag.
 */
public abstract class DrawerRenderer extends BaseRenderer
{
}
