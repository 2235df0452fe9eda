package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * File Server Redirect Filter
 *
 */
public class ContentIsolationFilter implements Filter
{

  /**
   * empty method
   */
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  /**
   * Answers isolation verification requests, redirects content requests to the file server
   * and rejects non-content requests made on the file server.
   */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // Non-HTTP traffic passes straight through, since the checks below need URIs and host names.
    if (!(res instanceof HttpServletResponse) || !(req instanceof HttpServletRequest))
    {
      //not our servlet type
      chain.doFilter(req, res);
      return;
    }

    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;

    String serverName = request.getServerName();
    boolean isFileServer = RequestContextUtil.get().isFileServerRequest(request);
    boolean isWebDav = isContentRequest(request);

    // The isolation verification call is answered here, before the file-server rules, so it works
    // on either host. It needs cmd=verify and a non-empty host parameter.
    if (request.getRequestURI().equalsIgnoreCase("/webapps/blackboard/execute/security/isolation/editIsolation") &&
        RequestUtil.getStringParameter(request, "cmd", "").equalsIgnoreCase("verify") &&
        StringUtil.notEmpty(RequestUtil.getStringParameter(request, "host", "")))
    {
      String storedHash = SystemRegistryUtil.getString("isolation_verification_key", "");
      String isSubmit = RequestUtil.getStringParameter(request, "submit");

      // Any value other than a case-insensitive "true", including a missing one, is reported as
      // "false".
      if (!"true".equalsIgnoreCase(isSubmit))
      {
        isSubmit = "false";
      }

      Map<String, String> resultMap = new HashMap<String, String>();
      resultMap.put("hash_id", storedHash);
      resultMap.put("submit", isSubmit);

      // This is answered as JSONP, and the rest of the chain never runs for this request.
      RequestUtil.writeJSONPResponse(resultMap, response, "editIsolation.jsonpCallback");
      return;
    }

    String fileServerHostName = RequestContextUtil.get().loadFileServerHostName();
    // With no file server host configured, nothing is redirected or blocked and every request
    // continues down the chain.
    if (StringUtil.notEmpty(fileServerHostName))
    {

      // a content request that did not reach the file server is redirected there
      if (!isFileServer && isWebDav)
      {
        // The redirect ends this request, so the chain is not continued.
        doFileServerRedirect(request, response, serverName, fileServerHostName);
        return;
      }
      // if I'm on the file server, but am not supposedly doing a webdav request..
      else if (isFileServer && ! isWebDav)
      {
        // The file server serves only /bbcswebdav/ content, so any other path is refused with 403.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }

    // continue with the chain
    chain.doFilter(req, res);
  }

  /**
   * Empty destroy
   */
  public void destroy()
  {
  }

  /**
   * Determine if this request is for content files
   * @param request the request to check
   * @return true if the request URI lies under /bbcswebdav/
   */
  public static boolean isContentRequest(HttpServletRequest request)
  {
    return request.getRequestURI().startsWith("/bbcswebdav/");
  }

  /**
   * Redirect to the file server
   *
   * @param request HttpRequest object
   * @param response HttpResponse object
   * @param serverName host name of the current request
   * @param fileHostName host name of the file server
   * @throws IOException if sendRedirect operation fails
   */
  private void doFileServerRedirect(final HttpServletRequest request, final HttpServletResponse response,
                                    final String serverName,final String fileHostName) throws IOException
  {
    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = mgr.getSession(request);
    String hashParam;

    // Only a BbSessionImpl carries the one-time file id. A missing or other session is redirected
    // without hash parameters.
    if (session != null && session instanceof BbSessionImpl)
    {
      BbSessionImpl sessionImpl = (BbSessionImpl) session;

      Date date = new Date();
      String hash = mgr.generateSessionHash(session);

      // Stores the new hash against the session, stamped with the current time.
      mgr.storeKey(hash, DateFormat.getInstance().format(date), sessionImpl);
      hashParam = "one_hash=" + hash + "&f_hash=" + sessionImpl.getBbFileOneTimeSessionIdMd5();
    }
    else
    {
      hashParam = "";
    }

    String redirectURL = request.getRequestURL().toString().replaceFirst(serverName, fileHostName);
    // getRequestURL omits the query string, so it is re-appended here, ahead of the hash
    // parameters.
    String queryString = request.getQueryString();
    if (StringUtil.notEmpty(queryString))
    {
      redirectURL = redirectURL + "?" + queryString;
    }

    if (StringUtil.notEmpty(hashParam))
    {
      redirectURL = UrlUtil.appendQueryParamStringToUrl(redirectURL, hashParam);
    }

    response.sendRedirect(redirectURL);
  }
}
