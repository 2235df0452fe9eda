/*
 * Renders one legacy action menu item. It passes the five values given at construction, unchanged
 * and unchecked, as parameters of the legacyActionItem template. Nulls are passed as they are.
 */
package blackboard.servlet.renderer.legacy;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class ActionItemRenderer extends BaseRenderer
{
  private final String _title;
  private final String _url;
  private final String _target;
  private final String _folder;
  private final boolean _active;

  public ActionItemRenderer(String title, String href, String target, String folder, boolean active)
  {
    _title= title;
    // The constructor argument href is stored here and reaches the template under the key url, not
    // href.
    _url = href;
    _target = target;
    _folder = folder;
    _active = active;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/actionmenu/legacyActionItem.vm");
    template.setParameter("title", _title);
    template.setParameter("url", _url);
    template.setParameter("target", _target);
    template.setParameter("folder", _folder);
    // The boolean is passed as a value, and the template decides how an active item differs.
    template.setParameter("active", _active);
    
    template.evaluate(w);
  }

}
