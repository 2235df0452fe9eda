/*
 * Writes one palette button by filling the palette/buttonPalette.vm template and evaluating it
 * into the given writer. The label and url are always passed to the template. The id, css class
 * and onclick handler are passed only when StringUtil.notEmpty accepts them, so an empty or null
 * value leaves that template parameter unset rather than set to a blank.
 */
package blackboard.servlet.renderer.ngui.palette;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Renders a palette button with a label and url. The id, css class and onclick handler are optional.
 */
public class ButtonPaletteRenderer extends BaseRenderer
{
  private final String _label;
  private final String _url;
  private final String _id;
  private final String _cssClass;
  private final String _onClick;

  public ButtonPaletteRenderer(String label, String url, String id, String cssClass, String onClick)
  {
    _label = label;
    _url = url;
    _id = id;
    _cssClass = cssClass;
    _onClick = onClick;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("palette/buttonPalette.vm");
    template.setParameter("url", _url);
    template.setParameter("label", _label);

    // Optional values are skipped rather than set, so the template sees them as absent; for
    // example, an id of "" adds no id parameter.
    if (StringUtil.notEmpty(_id))
    {
      template.setParameter("id", _id);
    }

    if (StringUtil.notEmpty(_cssClass))
    {
      template.setParameter("cssClass", _cssClass);
    }

    if (StringUtil.notEmpty(_onClick))
    {
      template.setParameter("onClick", _onClick);
    }

    template.evaluate(w);
  }
}
