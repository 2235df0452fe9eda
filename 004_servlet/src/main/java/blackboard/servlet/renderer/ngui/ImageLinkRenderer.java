/*
 * Renders one linked image by passing the source, link, name and alt text unchanged to the
 * page/imageLink.vm template.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class ImageLinkRenderer extends BaseRenderer
{
  /**
   * The constructor always overwrites these empty-string defaults, possibly with null.
   */
  private String _src = "";
  private final String _link;
  private String _name = "";
  private String _alt = "";

  public ImageLinkRenderer(String src, String link, String name, String alt)
  {
    _src = src;
    _link = link;
    _name = name;
    _alt = alt;
  }

  @Override
  public void render(Writer w)
  {
    // All four values are set with no null or empty check.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/imageLink.vm");
    template.setParameter("src", _src);
    template.setParameter("link", _link);
    template.setParameter("name", _name);
    template.setParameter("alt", _alt);
    template.evaluate(w);
  }
}
