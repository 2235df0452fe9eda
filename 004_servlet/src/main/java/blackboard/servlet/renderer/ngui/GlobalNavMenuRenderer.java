package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseMenuRenderer;

import com.google.common.base.Preconditions;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Renders the menu of the global navigation (the drop down of the global nav bar)
 *
 */
public class GlobalNavMenuRenderer extends BaseMenuRenderer
{  
  /**
   * Create a global nav menu renderer using the page context's request, response and servlet context.
   * @param pageContext
   */
  public GlobalNavMenuRenderer(PageContext pageContext)
  {
    // The page context is null-checked before its request is read. The casts assume an HTTP
    // request and response.
    this((HttpServletRequest)Preconditions.checkNotNull(pageContext).getRequest(),
         (HttpServletResponse)pageContext.getResponse(),
         pageContext.getServletContext());
  }

  /**
   * Create a global nav menu renderer.
   * @param request
   * @param response
   * @param context
   */
  public GlobalNavMenuRenderer(HttpServletRequest request, HttpServletResponse response, ServletContext context)
  {
    // Each argument is checked before the base constructor sees it, so a missing one throws
    // NullPointerException here.
    super(Preconditions.checkNotNull(request),
          Preconditions.checkNotNull(response),
          Preconditions.checkNotNull(context));
  }
  
  /**
   * The menu markup comes from the globalNavMenu action rather than from a template.
   */
  @Override
  public RequestDispatcher getRenderDispatcher(ServletContext context)
  {
    // Rejects a null context before it is dereferenced.
    Preconditions.checkNotNull(context);
    
    // The dispatcher is resolved in the "/webapps/portal" context, not the caller's own context.
    return context.getContext("/webapps/portal").getRequestDispatcher("/execute/globalNavMenu");
  }
}
