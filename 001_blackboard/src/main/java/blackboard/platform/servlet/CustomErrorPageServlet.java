/*
 * Handles container error dispatches by forwarding to a JSP for the error status in the
 * /webapps/blackboard web app. GET and POST take the same path. It sets the request context, looks
 * up the status, and forwards if a JSP is mapped and that context is reachable. Otherwise it
 * prints a plain message, and in either case it purges the context afterwards.
 */
package blackboard.platform.servlet;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A static custom error page servlet that properly loads a proper error page JSP based on
 * the specified status code in the request.
 *
 */
public class CustomErrorPageServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static final String ERROR_WEBAPP = "/webapps/blackboard";

  /**
   * Only 404 and 500 are mapped; any other status falls through to the plain-text message.
   */
  private static final Map<Integer, String> ERROR_JSP_MAP = new HashMap<Integer, String>();

  static
  {
    ERROR_JSP_MAP.put(HttpServletResponse.SC_NOT_FOUND, "/webapis/ui/404.jsp");
    ERROR_JSP_MAP.put(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "/webapis/ui/500.jsp");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    doPost(req, resp);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // make sure the context is loaded for the error JSPs
    ContextManager cm = ContextManagerFactory.getInstance();
    try
    {
      cm.setContext(req);

      // Null when the servlet is reached without an error dispatch; HashMap.get(null) then yields
      // no JSP.
      Integer statusCode = (Integer)req.getAttribute("javax.servlet.error.status_code");
      String jsp = ERROR_JSP_MAP.get(statusCode);

      if (StringUtil.notEmpty(jsp))
      {
        // getContext may return null when cross-context access is not permitted.
        ServletContext ctx = req.getServletContext().getContext(ERROR_WEBAPP);

        if (null != ctx)
        {
          ctx.getRequestDispatcher(jsp).forward(req, resp);
          return;
        }

      }
      final String msg = "A custom error-page handler was specified for error code %d but no JSP " +
          "has been configured";

      resp.getWriter().println(String.format(msg, statusCode));
    }
    finally
    {
      // Runs after a forward, the fallback message or an exception, so the context set above never
      // outlives this call.
      cm.purgeContext();
    }
  }
}
