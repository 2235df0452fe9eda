package blackboard.servlet.renderer.ngui.actioncontrol;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the action control bar of a page around its already rendered entries.
 */
public class ActionControlBarRenderer extends BaseRenderer
{
  private final String _bodyHtml;

  /**
   * @param bodyHtml the rendered entries of the bar
   */
  public ActionControlBarRenderer(String bodyHtml)
  {
    // Both render methods insert this markup unchanged; nothing here escapes it.
    _bodyHtml = bodyHtml;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("actioncontrol/actionControlBar.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    template.evaluate(w);
  }

  /**
   * Renders the bar in the markup of the legacy action bar tag.
   */
  public void renderLegacyBar(Writer w)
  {
    // Same body as render, wrapped in the legacy template instead.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("actioncontrol/actionControlBarLegacy.vm");
    template.setParameter("bodyHtml", _bodyHtml);
    template.evaluate(w);
  }
}
