/*
 * Renders the institutional hierarchy sidebar menu. BaseMenuRenderer's request handling uses the
 * dispatcher defined here.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.servlet.renderer.BaseMenuRenderer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HierarchySystemMenuRenderer extends BaseMenuRenderer
{

  public HierarchySystemMenuRenderer(HttpServletRequest request,
      HttpServletResponse response, ServletContext context)
  {
    super(request, response, context);
  }

  @Override
  public RequestDispatcher getRenderDispatcher(ServletContext context)
  {
    // The dispatcher comes from the "/webapps/blackboard" context, not the caller's context, so
    // rendering crosses into that web application's action.
    return context.getContext("/webapps/blackboard").getRequestDispatcher( "/execute/institutionalHierarchy/displaySidebarAction");
  }

}
