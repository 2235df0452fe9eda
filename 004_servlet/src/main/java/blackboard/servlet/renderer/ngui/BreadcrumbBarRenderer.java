package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.Breadcrumb;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.servlet.jsp.PageContext;

/**
 * Renders a breadcrumb bar: the crumbs, optionally with the course menu icon, the view toggle and
 * the cross-course menu.
 */
public class BreadcrumbBarRenderer extends BaseRenderer
{
  private final PageContext _pageContext;
  private final List<Breadcrumb> _breadcrumbs;
  private final ViewToggleRenderer _viewToggleRenderer;
  private final boolean _includeCourseMenuIcon;
  private final String _environment;
  private final boolean _assumeHelpPresent;
  /** Whether the bar is part of the page header (false for a bar drawn in the page flow). */
  private final boolean _inPageHeader;
  /** Appended to the element ids, so an in-flow bar does not clash with the page's own. */
  private final String _idSuffix;
  private final String _cssClass;
  private final boolean _isLastCrumbLink;
  private final String _navItem;
  private final boolean _skipCrossCourseMenu;

  /**
   * Arguments are stored as given. The crumb list is kept by reference, so changes made to it
   * before render still show.
   */
  public BreadcrumbBarRenderer(PageContext pageContext, List<Breadcrumb> breadcrumbs,
                               ViewToggleRenderer viewToggleRenderer, boolean includeCourseMenuIcon,
                               String environment, boolean assumeHelpPresent, boolean inPageHeader, String idSuffix,
                               String cssClass, boolean isLastCrumbLink, String navItem, boolean skipCrossCourseMenu)
  {
    _pageContext = pageContext;
    _breadcrumbs = breadcrumbs;
    _viewToggleRenderer = viewToggleRenderer;
    _includeCourseMenuIcon = includeCourseMenuIcon;
    _environment = environment;
    _assumeHelpPresent = assumeHelpPresent;
    _inPageHeader = inPageHeader;
    _idSuffix = idSuffix;
    _cssClass = cssClass;
    _isLastCrumbLink = isLastCrumbLink;
    _navItem = navItem;
    _skipCrossCourseMenu = skipCrossCourseMenu;
  }

  /**
   * @return the breadcrumb environment ("portal", "sys_admin", ...), or null
   */
  public String getEnvironment()
  {
    return _environment;
  }

  @Override
  public void render(Writer w) throws IOException
  {
    // The template is loaded on every render; only the factory is shared.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/breadcrumbBar.vm");
    template.setParameter("breadcrumbs", _breadcrumbs);
    // Without a view toggle, viewToggleHtml is left unset rather than passed as null.
    if (_viewToggleRenderer != null)
    {
      // The toggle is rendered to a string first so the template can place it inside the bar.
      template.setParameter("viewToggleHtml", _viewToggleRenderer.render());
    }
    template.setParameter("includeCourseMenuIcon", _includeCourseMenuIcon);
    template.setParameter("environment", _environment);
    template.setParameter("assumeHelpPresent", _assumeHelpPresent);
    template.setParameter("inPageHeader", _inPageHeader);
    template.setParameter("idSuffix", _idSuffix);
    template.setParameter("cssClass", _cssClass);
    template.setParameter("isLastCrumbLink", _isLastCrumbLink);
    template.setParameter("navItem", _navItem);
    template.setParameter("skipCrossCourseMenu", _skipCrossCourseMenu);
    // The context path comes from the request's servlet context, so the page context must still
    // hold its request when render runs.
    template.setParameter("contextPath", _pageContext.getRequest().getServletContext().getContextPath());
    template.evaluate(w);
  }
}
