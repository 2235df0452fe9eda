/*
 * Renders a list of alert messages through the "page/alert.vm" template and writes nothing at all
 * when the list is null or empty.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class AlertRenderer extends BaseRenderer
{
  private final List<String> _alerts;

  public AlertRenderer(List<String> alerts)
  {
    _alerts = alerts;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    // Because this guard comes before the template is loaded, a null or empty list leaves the
    // writer untouched.
    if (_alerts != null && !_alerts.isEmpty())
    {
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/alert.vm");
      template.setParameter("alerts", _alerts);
      template.evaluate(w);
    }
  }
}
