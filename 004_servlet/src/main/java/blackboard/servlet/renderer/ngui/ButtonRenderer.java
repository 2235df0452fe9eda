package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.ButtonTag;

import java.io.Writer;

/**
 * Renders a navigation button: a link to a URL or a script, with an optional image and label,
 * styled at component or page level.
 */
public class ButtonRenderer extends BaseRenderer
{
  private final String _url;
  private final String _onClick;
  private final String _imgUrl;
  private final String _label;
  private final String _target;
  private final String _id;
  private final ButtonTag.Type _type;

  public ButtonRenderer(String url, String onClick, String imgUrl, String label, String target, String id,
                        ButtonTag.Type type)
  {
    _url = url;
    _onClick = onClick;
    _imgUrl = imgUrl;
    _label = label;
    _target = target;
    _id = id;
    _type = type;
  }

  /**
   * Unlike the base contract, this render declares no IOException.
   */
  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/button.vm");
    template.setParameter("url", _url);
    template.setParameter("onClick", _onClick);
    template.setParameter("imgUrl", _imgUrl);
    template.setParameter("label", _label);
    template.setParameter("target", _target);
    template.setParameter("id", _id);
    // Only the PageLevel type sets isPageLevel. Any other type, or a null type, gives false.
    template.setParameter("isPageLevel", _type == ButtonTag.Type.PageLevel);
    template.evaluate(w);
  }
}
