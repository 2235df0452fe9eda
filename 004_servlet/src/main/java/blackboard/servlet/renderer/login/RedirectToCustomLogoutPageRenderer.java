/*
 * Passes a custom logout URL fixed at construction and the names of registered web application
 * contexts to one template, then evaluates it into the writer. The context names are read on each
 * render, not at construction, so the list reflects registrations at output time.
 */
package blackboard.servlet.renderer.login;

import blackboard.platform.servlet.WebAppUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class RedirectToCustomLogoutPageRenderer extends BaseRenderer
{
  private String _customLogoutUrl;

  public RedirectToCustomLogoutPageRenderer(String customLogoutUrl)
  {
    _customLogoutUrl = customLogoutUrl;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("login/redirectToCustomLogoutPage.vm");
    template.setParameter("customLogoutUrl", _customLogoutUrl);

    List<String> webappsToClear = WebAppUtil.getRegisteredWebAppContextNames();
    template.setParameter("webappsToClear", webappsToClear);
    template.evaluate(w);
  }
}
