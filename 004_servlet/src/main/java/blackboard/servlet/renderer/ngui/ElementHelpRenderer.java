package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the help text of a data element.
 */
public class ElementHelpRenderer extends BaseRenderer
{
  private final String _helpText;

  public ElementHelpRenderer(String helpText)
  {
    _helpText = helpText;
  }

  @Override
  public void render(Writer w)
  {
    // The help text reaches the template as given; nothing here escapes it.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("data-collection/elementHelp.vm");
    template.setParameter("helpText", _helpText);
    template.evaluate(w);
  }
}

