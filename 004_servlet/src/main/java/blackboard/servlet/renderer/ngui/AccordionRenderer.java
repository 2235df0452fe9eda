/*
 * Renders an accordion by handing the toggle list given at construction to the "page/accordion.vm"
 * template and evaluating that template straight into the writer.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.AccordionToggle;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class AccordionRenderer extends BaseRenderer
{

  private List<AccordionToggle> _toggles;

  public AccordionRenderer(List<AccordionToggle> toggles)
  {
    // The list is stored without a null or empty check, so whatever is passed reaches the template
    // as the "toggles" parameter.
    _toggles = toggles;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/accordion.vm");
    template.setParameter("toggles", _toggles);
    template.evaluate(w);
  }
}
