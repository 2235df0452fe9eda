/*
 * Renders the welcome area from one template, passing the welcome text plus the source and
 * alternative text of an image, all fixed at construction. Nothing is checked or transformed here;
 * the three values are handed to the template as given, and the template is loaded again on each
 * render.
 */
package blackboard.servlet.renderer.login;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class WelcomeAreaRenderer extends BaseRenderer
{
  private final String _welcomeText;
  private final String _welcomeImgSrc;
  private final String _welcomeImgAlt;

  public WelcomeAreaRenderer(
      String welcomeText,
      String welcomeImgSrc,
      String welcomeImgAlt)
  {
    _welcomeText = welcomeText;
    _welcomeImgSrc = welcomeImgSrc;
    _welcomeImgAlt = welcomeImgAlt;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("login/welcomeArea.vm");
    tagTemplate.setParameter("welcomeText", _welcomeText);
    tagTemplate.setParameter("welcomeImgSrc", _welcomeImgSrc);
    tagTemplate.setParameter("welcomeImgAlt", _welcomeImgAlt);
    tagTemplate.evaluate(w);
  }
}
