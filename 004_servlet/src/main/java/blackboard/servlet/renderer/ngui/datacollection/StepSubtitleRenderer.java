package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders out the step subtitle.
 * Located in the step after the title and before the rest of the things in the step.
 */
public class StepSubtitleRenderer extends BaseRenderer
{

  private String _text = "";

  public StepSubtitleRenderer(String text)
  {
    _text = text;
  }

  /**
   * Renders out the step subtitle.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("data-collection/stepSubtitle.vm");
    tagTemplate.setParameter("subtitle", _text);
    tagTemplate.evaluate(w);
  }
}
