package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders out the step instructions.
 * Located between the step and the first instance of GenericDataElement or DataElement tags
 */
public class StepInstructionsRenderer extends BaseRenderer
{

  private String _text = "";

  public StepInstructionsRenderer(String text)
  {
    _text = text;
  }

  /**
   * Renders out the step instructions.
   *
   * @param w
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("data-collection/stepInstructions.vm");
    tagTemplate.setParameter("instructions", _text);
    tagTemplate.evaluate(w);
  }
}
