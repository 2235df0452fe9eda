package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.PageTab;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.List;

/**
 * Renders a page's tab bar.
 */
public class PageTabsRenderer extends BaseRenderer
{
  private final List<PageTab> _tabs;

  /**
   * Kept by reference and read only when render runs, so tabs added before then still appear.
   */
  public PageTabsRenderer(List<PageTab> tabs)
  {
    _tabs = tabs;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/pageTabs.vm");
    template.setParameter("tabs", _tabs);
    template.evaluate(w);
  }
}

