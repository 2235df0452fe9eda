package blackboard.servlet.renderer.external;

import blackboard.platform.resource.TemplateUtil;

/**
 * The "util" helper made available to every {@link RendererTemplate}.
 */
public class RendererTemplateUtil extends TemplateUtil
{
}
