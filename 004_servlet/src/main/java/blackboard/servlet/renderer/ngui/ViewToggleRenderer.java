package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.ViewToggleItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders a view toggle: a row of buttons switching between views of a page, one of them active.
 */
public class ViewToggleRenderer extends BaseRenderer
{
  private final List<ViewToggleItem> _items;

  /**
   * Kept by reference and read only when render runs, so the list may still change before then.
   */
  public ViewToggleRenderer(List<ViewToggleItem> items)
  {
    _items = items;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/viewToggle.vm");
    template.setParameter("items", _items);
    template.evaluate(w);
  }
}
