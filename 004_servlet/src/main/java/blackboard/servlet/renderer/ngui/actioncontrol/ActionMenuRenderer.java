package blackboard.servlet.renderer.ngui.actioncontrol;

import blackboard.servlet.data.ngui.ActionMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders a titled drop-down menu of actions in the action control bar.
 */
public class ActionMenuRenderer extends BaseRenderer
{
  private final String _title;
  private final List<ActionMenuItem> _items;
  /** "true" when the menu is drawn in the legacy action bar. */
  private final String _isLegacy;

  public ActionMenuRenderer(String title, List<ActionMenuItem> items, String isLegacy)
  {
    _title = title;
    _items = items;
    _isLegacy = isLegacy;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("actioncontrol/actionMenu.vm");
    template.setParameter("title", _title);
    template.setParameter("items", _items);
    // Boolean.valueOf is true only for "true", in any letter case. Null or any other value gives
    // false.
    template.setParameter("isLegacy", Boolean.valueOf(_isLegacy));
    template.evaluate(w);
  }
}
