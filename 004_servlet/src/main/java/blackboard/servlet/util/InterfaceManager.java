/*
 * Includes JSP pages into the current page and builds paths under the interface root for the
 * interface chosen by the request or session. The interface name comes from the ifName request
 * parameter, else the session's interfaceName attribute, else "standard", and only single path
 * segments are accepted. The includeNoFlush variants capture the included output in a response
 * wrapper and copy it into the page writer. The include variants flush the page writer before and
 * after dispatching straight to the real response. The two-argument forms resolve under the taglib
 * context's interface root, while the four-argument forms take an explicit webapp context and
 * folder.
 */
package blackboard.servlet.util;

import blackboard.platform.servlet.processing.BbServletResponseWrapper;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This class InterfaceManager resolves and includes the pages of the
 * current interface.
 */
public class InterfaceManager {

  private static final String TAGLIB_URI = "/webapps/taglibs";
  private static final String PLUGIN_URI = "/plugins";

  private static final String IF_ROOT = "/interfaces";
  /**
   * Interface used when no other one is requested.
   */
  private static final String DEFAULT_IF = "standard";

  public static void includeNoFlush(
      PageContext pageContext,
      String relUri)
      throws javax.servlet.ServletException, java.io.IOException {

    // With relUri "/header.jsp" and no override this is "/interfaces/standard/header.jsp", so
    // relUri must begin with "/".
    String interfaceRelUri =
        InterfaceManager.IF_ROOT + "/" + getInterfaceName(pageContext) + relUri;
    ServletContext app =
        pageContext.getServletContext();
    ServletContext ctx =
        app.getContext(InterfaceManager.TAGLIB_URI);
    javax.servlet.ServletRequest req =
        pageContext.getRequest();
    javax.servlet.ServletResponse res =
        pageContext.getResponse();
    // The wrapper holds the included output so it reaches the client only through
    // pageContext.getOut(), after any text the page has already buffered there.
    BbServletResponseWrapper wrapper =
        new BbServletResponseWrapper((HttpServletResponse) res);
    javax.servlet.RequestDispatcher rd =
        ctx.getRequestDispatcher(interfaceRelUri);
    rd.include(req, wrapper);
    pageContext.getOut().write(wrapper.getContents());
  }

  public static void includeNoFlush(
      PageContext pageContext,
      String page,
      String webapp,
      String relPath)
      throws javax.servlet.ServletException, java.io.IOException {

    // With page "a.jsp" and relPath "/x" this gives "/x/a.jsp"; unlike the interface name, neither
    // argument is checked for path segments.
    String interfaceRelUri = relPath + "/" + page;
    ServletContext app = pageContext.getServletContext();
    ServletContext ctx = app.getContext(webapp);
    javax.servlet.ServletRequest req = pageContext.getRequest();
    javax.servlet.ServletResponse res = pageContext.getResponse();
    BbServletResponseWrapper wrapper = new BbServletResponseWrapper(
        (HttpServletResponse) res);
    javax.servlet.RequestDispatcher rd = ctx
        .getRequestDispatcher(interfaceRelUri);
    rd.include(req, wrapper);
    pageContext.getOut().write(wrapper.getContents());
  }

  public static void include(
      PageContext pageContext,
      String relUri)
      throws javax.servlet.ServletException, java.io.IOException {

    String interfaceRelUri = IF_ROOT + "/" +
        getInterfaceName(pageContext) + relUri;

    ServletContext app = pageContext.getServletContext();
    ServletContext ctx = app.getContext(TAGLIB_URI);
    javax.servlet.RequestDispatcher rd =
        ctx.getRequestDispatcher(interfaceRelUri);
    javax.servlet.ServletRequest req = pageContext.getRequest();
    javax.servlet.ServletResponse res = pageContext.getResponse();
    // Flushing first sends page text buffered so far to the response, so the included output,
    // written directly to the response, follows it instead of overtaking it.
    pageContext.getOut().flush();
    rd.include(req, res);
    pageContext.getOut().flush();

  }

  public static void include(
      PageContext pageContext,
      String page,
      String webapp,
      String relPath)
      throws javax.servlet.ServletException, java.io.IOException {
    String interfaceRelUri = relPath + "/" + page;
    ServletContext app = pageContext.getServletContext();
    ServletContext ctx = app.getContext(webapp);
    javax.servlet.RequestDispatcher rd =
        ctx.getRequestDispatcher(interfaceRelUri);
    javax.servlet.ServletRequest req = pageContext.getRequest();
    javax.servlet.ServletResponse res = pageContext.getResponse();
    pageContext.getOut().flush();
    rd.include(req, res);
    pageContext.getOut().flush();

  }

  /**
   * With relUri "/main.css" and the default interface this returns
   * "/webapps/taglibs/interfaces/standard/stylesheets/main.css", a URL path rather than a dispatch
   * target.
   */
  public static String getCssPath(
      PageContext pageContext,
      String relUri) {
    String uri =
        TAGLIB_URI +
        InterfaceManager.IF_ROOT + "/" +
        getInterfaceName(pageContext) +
        "/stylesheets" + relUri;
    return uri;
  }

  public static String getPluginPath(String relUri) {
    String uri = PLUGIN_URI + relUri;
    return uri;
  }

  public static String getInterfaceName(PageContext pageContext) {
    String interfaceName = InterfaceManager.DEFAULT_IF;

    if (pageContext != null) {
      // A parameter that fails the segment check falls through to the session value rather than
      // straight to the default.
      String requestedIfName = pageContext.getRequest().getParameter("ifName");
      if (requestedIfName != null && isSinglePathSegment(requestedIfName)) {
        interfaceName = requestedIfName;
      }
      else {
        HttpSession session = pageContext.getSession();
        if (session != null) {
          String tmpIfName = (String) session.getAttribute("interfaceName");
          if (tmpIfName != null && isSinglePathSegment(tmpIfName)) {
            interfaceName = tmpIfName;
          }
        }
      }
    }

    return interfaceName;
  }

  /**
   * Returns true if the name denotes exactly one folder below the interface root.
   */
  private static boolean isSinglePathSegment(String name) {
    // Rejecting slashes, backslashes, "." and ".." keeps the name to one folder directly under the
    // interface root when it is concatenated into include and stylesheet paths.
    return name.length() > 0
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && !".".equals(name)
        && !"..".equals(name);
  }

}
