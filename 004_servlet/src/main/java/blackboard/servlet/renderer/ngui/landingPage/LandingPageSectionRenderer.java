/*
 * Renders one landing page section from a title, instructions and body HTML, and adds a link when
 * a navigation item is given. The item's href goes through the default Resolver before it becomes
 * the URL, while its label and description are passed on unchanged.
 */
package blackboard.servlet.renderer.ngui.landingPage;

import blackboard.data.navigation.NavigationItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.resolver.Resolver;

import java.io.Writer;

/**
 * Used to render a single landing page section and return the generated HTML
 *
 */
public class LandingPageSectionRenderer extends BaseRenderer {

  /**
   * Constructor
   *
   */
  public LandingPageSectionRenderer(String bodyHtml, String title, String instructions, NavigationItem ni) {
    _bodyHtml = bodyHtml;
    _title = title;
    _instructions = instructions;
    _navItem = ni;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(Writer w) {
    Resolver resolver = Resolver.getDefaultResolver();

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("landingPage/landingPageSection.vm");

    template.setParameter("bodyHtml", _bodyHtml);
    // With no navigation item, navItemUrl, navItemLabel and navItemText stay unset, and the
    // template gets only the body, title and instructions.
    if (_navItem != null) {
      template.setParameter("navItemUrl", resolver.resolve(_navItem.getHref()));
      template.setParameter("navItemLabel", _navItem.getLabel());
      template.setParameter("navItemText", _navItem.getDescription());
    }
    template.setParameter("title", _title);
    template.setParameter("instructions", _instructions);

    template.evaluate(w);

  }

  private final String _bodyHtml;
  private final String _title;
  private final String _instructions;
  /**
   * May be null; render checks it before reading the href, label or description.
   */
  private final NavigationItem _navItem;

}
