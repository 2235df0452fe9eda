package blackboard.cms.module;

import blackboard.platform.servlet.processing.BbServletResponseWrapper;
import blackboard.portal.data.ModuleType;
import blackboard.portal.servlet.ModuleClass;
import blackboard.portal.servlet.PortalUtil;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Subclass of ModuleClass that handles rendering/processing the module using a jsp.
 * Subclasses of this class should be ensured they are only handling content portal modules of the
 * type that points to the jsp.
 *
 *
 */
public class CMSJspModuleClass extends ModuleClass
{

  /**
   * Dispatches to the CMS jsp that handles the module
   * @param ctx
   * @param req
   * @param res
   */
  public void displayModuleBody(ServletContext ctx, ServletRequest req, ServletResponse res)
        throws IOException, ServletException
  {
    ModuleType mt = getModuleType();
    String jspDir = mt.getJspDir();
    // The JSP is resolved in the CMS web application's context, not the caller's, so the module
    // JSP path is relative to that application.
    ServletContext cmsCtx = getContext(ctx);
    // A module type with jspDir "mods" and view JSP "view.jsp" gives "mods/view.jsp", which the
    // check below turns into "/mods/view.jsp".
    String jspPage = jspDir + "/" + mt.getViewJsp();
    // make sure path starts with /
    if (!jspPage.startsWith("/"))
    {
      jspPage = "/" + jspPage;
    }
    RequestDispatcher rd = cmsCtx.getRequestDispatcher(jspPage);
    rd.include(req, res);
  }

  /**
   * Utility method to get the servlet context from which to obtain the requestDispatcher to
   * render the JSP.
   * 
   * @param ctx
   * @return
   */
  protected ServletContext getContext(ServletContext ctx)
  {
    // getContext may return null when cross-context access is not permitted by the container, in
    // which case the dispatch in the callers fails.
    return ctx.getContext("/webapps/bbcms");
  }

  /**
   * Dispatches to the CMS jsp that handles the module and returns the results as a string.
   * 
   * @param ctx
   * @param req
   * @param res
   */
  public String getModuleBody(ServletContext ctx, HttpServletRequest req, HttpServletResponse res)
  {
    ModuleType mt = getModuleType();
    String jspDir = mt.getJspDir();
    ServletContext cmsCtx = getContext(ctx);
    String jspPage = jspDir + "/" + mt.getViewJsp();
    // make sure path starts with /
    if (!jspPage.startsWith("/"))
    {
      jspPage = "/" + jspPage;
    }
    try
    {
      // Including into the wrapper captures the JSP output as a string instead of writing it to
      // the real response.
      BbServletResponseWrapper wrapper = new BbServletResponseWrapper(res);
      RequestDispatcher rd = cmsCtx.getRequestDispatcher(jspPage);
      rd.include(req, wrapper);
      return wrapper.getContents();
    }
    catch (Exception e)
    {
      // Checked IOException and ServletException from the include are wrapped so this method can
      // declare no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  
  /**
   * Utility method to write to the servlet response writer the html for displaying the please
   * wait page.  Refer to {@link PortalUtil#displayPleaseWait}
   * 
   * @param ctx
   * @param res
   * @param tabId
   * @throws IOException
   */
  public void displayPleaseWait(ServletContext ctx, ServletRequest req, ServletResponse res, String tabId)
      throws IOException
  {
    // The request must be an HttpServletRequest; any other ServletRequest fails with
    // ClassCastException.
    PortalUtil.displayPleaseWait(res.getWriter(), this, (HttpServletRequest) req, tabId);
  }

  /**
   * Returns the "Please Wait" html as a string.  To be used by ajax controllers.  
   * 
   * @param ctx
   * @param res
   * @param tabId
   * @throws IOException
   */
  public String getPleaseWait(ServletContext ctx, HttpServletRequest req, HttpServletResponse res, String tabId)
      throws IOException
  {
    // Same markup as displayPleaseWait, collected in memory so an ajax controller can return it as
    // a string.
    StringWriter sw = new StringWriter();
    PortalUtil.displayPleaseWait(sw, this, req, tabId);
    return sw.toString();
  }
}
