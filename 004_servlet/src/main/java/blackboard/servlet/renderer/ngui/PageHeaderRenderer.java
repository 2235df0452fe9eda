package blackboard.servlet.renderer.ngui;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the header of a page from its navigation item: the item's label as the page title, with
 * its description.
 */
public class PageHeaderRenderer extends BaseRenderer
{
  private final String _title;
  private final String _description;

  /**
   * Label and description are copied once here, so later changes to the item do not show. A null
   * item throws here.
   */
  public PageHeaderRenderer(NavigationItemControl nic)
  {
    _title = nic.getLabel();
    _description = nic.getDescription();
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/pageHeader.vm");
    template.setParameter("title", _title);
    template.setParameter("description", _description);
    template.evaluate(w);
  }
}

