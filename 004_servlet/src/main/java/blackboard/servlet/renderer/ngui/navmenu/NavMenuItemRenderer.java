package blackboard.servlet.renderer.ngui.navmenu;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders one navigation menu item; the template gets the bare id and the prefix separately.
 */
public class NavMenuItemRenderer extends BaseRenderer
{
  /**
   * Constructor
   *
   * @param id the ID of the nav menu item (without the id prefix)
   * @param title the title to display for the nav menu item
   * @param onClick the onClick JS callback
   * @param bodyHtml the html to place in the body of the nav menu item.
   */
  public NavMenuItemRenderer(final String id, final String idPrefix, final String title, final String onClick,
      final String contextMenuHtml, final String bodyHtml, String optionElementHtml)
  {
    _id = id;
    _title = title;
    _onClick = onClick;
    _idPrefix = idPrefix;
    _contextMenuHtml = contextMenuHtml;
    _bodyHtml = bodyHtml;
    _optionElementHtml = optionElementHtml;
  }

  @Override
  public void render(final Writer w)
  {
    // The template path starts with a slash, unlike the module templates.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/navmenu/navmenuitem.vm");
    template.setParameter("id", _id);
    template.setParameter("idPrefix", _idPrefix);
    template.setParameter("title", _title);
    template.setParameter("onClick", _onClick);
    template.setParameter("bodyHtml", _bodyHtml);
    template.setParameter("contextMenuHtml", _contextMenuHtml);
    template.setParameter("optionElementHtml",_optionElementHtml);
    template.evaluate(w);
  }

  public String getId() {
    return _id;
  }

  public String getTitle() {
    return _title;
  }

  private final String _id;
  private final String _title;
  private final String _onClick;
  private final String _bodyHtml;
  private final String _idPrefix;
  private final String _contextMenuHtml;
  /**
   * Not final, unlike the other fields, though it is only set in the constructor.
   */
  private String _optionElementHtml;
}
