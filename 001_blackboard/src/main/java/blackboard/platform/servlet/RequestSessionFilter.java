package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.LicenseUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.platform.session.CookieUtil;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.RequestUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * View-tier Bb Session Filter
 */
public class RequestSessionFilter implements Filter
{
  public static final String SESSION_COOKIE = "session_id";

  public static final String SECURED_SESSION_COOKIE = "s_session_id";

  /**
   * This has the same name as SESSION_COOKIE, so file server and normal session cookies share one
   * name.
   */
  public static final String FILE_SESSION_COOKIE = "session_id";

  public static final String WEB_CLIENT_CACHE_GUID_COOKIE = "web_client_cache_guid";

  /**
   * Request attribute counting nested passes through this filter, for example on forwards and
   * includes, so cleanup runs only when the outermost pass ends.
   */
  private static final String REQUEST_NESTING_COUNT = "RequestSessionFilter.nestingCount";

  public static final String PRODUCT_HEADER = "X-Blackboard-product";

  public static final String SOFTWARE_TITLE_KEY = "software_title";

  public static final String RELEASE_NUMBER_KEY = SystemRegistryUtil.SystemInfoRegistryKey.release_number.name();

  public static final String HTML5_KEY = "blackboard.jsp.HTML5";

  private static final String LOG_USER_PK1 = "user-pk1";

  private static final String LOG_THREAD_NAME = "thread-name";

  private static final String APP_MACHINE_NAME = "X-Blackboard-appserver";

  /**
   * Lazily filled caches shared by all threads without synchronization; concurrent first requests
   * may each compute them, which gives the same result.
   */
  private static String PRODUCT_STRING;
  private static String MACHINE_NAME;

  /**
   * Sets the HTML5 flag in the request attribute
   * @param request
   */
  private void setHTML5Flag(ServletRequest request)
  {
    // HTML5 flag is set to true by default or false in case of HTML5 is turned off in system registry
    if (SystemRegistryUtil.getBoolean(HTML5_KEY, true))
    {
      request.setAttribute(HTML5_KEY, Boolean.TRUE);
    }
  }

  /**
   * <p>
   * Wraps the HTTP request and response, initializes the request context and session cookies,
   * sets the cache headers and passes the wrapped objects down the chain.
   * After the outermost request finishes, the request is cleaned up.
   * </p>
   *
   * @param req a <code>ServletRequest</code>
   * @param res a <code>ServletResponse</code>
   * @param chain
   * @exception IOException
   * @exception ServletException
   */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // Non-HTTP traffic is passed through untouched, with no nesting count and no cleanup.
    if (!(res instanceof HttpServletResponse) || !(req instanceof HttpServletRequest))
    {
      chain.doFilter(req, res);
      return;
    }

    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;

    String oldThreadName = null;

    try
    {
      // The increment comes first, inside the try, so the finally always decrements and the counts
      // stay paired even if a later step throws.
      incrementRequestNestingCount(request);

      // if there is a session in the URL, invalidate it.
      if (request.isRequestedSessionIdFromURL())
      {
        // Session ids carried in the URL are not honoured; the container session is discarded.
        HttpSession session = request.getSession(false);
        if (session != null)
          session.invalidate();
      }

      HttpServletRequest wrappedRequest = new RequestSessionFilterRequest(request);
      HttpServletResponse wrappedResponse = new RequestSessionFilterResponse(response);

      // Don't try to init the context for some requests, such as static resources in the docs folder
      boolean sentSessionCookies = false;
      if (RequestContextUtil.get().contextInitNeeded(wrappedRequest.getRequestURI()))
      {
        // Returns true only when session cookies were actually written, which then turns off
        // caching below.
        sentSessionCookies = initRequestContext(wrappedRequest, wrappedResponse);
      }

      // Runs after context init because the thread name reads the user from the context; for
      // skipped URIs it gets UnsetContextException and returns null.
      oldThreadName = setThreadName();

      CacheState cacheSetting = getCacheStateForRequest(wrappedRequest, sentSessionCookies);

      // Set response headers based on CacheState
      switch (cacheSetting)
      {
        case Off:
          RequestUtil.setNoCache(wrappedResponse);
          break;
        case Explicit:
          RequestUtil.setCache(wrappedResponse);
          break;
        case Implicit:
          // No headers necessary
          break;
      }

      setHTML5Flag(wrappedRequest);
      chain.doFilter(wrappedRequest, wrappedResponse);
    }
    finally
    {
      // The thread name is restored before cleanup purges the context, so pooled threads don't
      // keep user or session ids.
      revertThreadName(oldThreadName);

      long count = decrementRequestNestingCount(request);
      // Only the outermost pass releases connections and purges the context; inner forwards must
      // not tear down state the outer pass still uses.
      if (count == 0)
      {
        // cleanup
        try
        {
          cleanupRequest(request);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Exception while cleaning up request", e);
        }
      }
    }
  }

  private long incrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long) request.getAttribute(REQUEST_NESTING_COUNT);
    count = count == null ? 1 : count + 1;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  private long decrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long) request.getAttribute(REQUEST_NESTING_COUNT);
    count = count == null ? 0 : count - 1;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  /**
   * Database connections a request leaves pinned or open are released and logged. The context is
   * purged even if that throws.
   */
  private void cleanupRequest(HttpServletRequest request)
  {
    try
    {
      // Iterate over each instance of BbDatabase and clean up any pinned or unreleased database connections
      for (BbDatabase db : BbDatabase.getAllInstances())
      {
        ConnectionManager cm = db.getConnectionManager();

        if (cm.cleanPinnedConnections())
        {
          String msg = "Request left a pinned connection active: " + getRequestUrl(request);
          LogServiceFactory.getInstance().logWarning(msg);
        }
        if (cm.cleanUnreleasedConnections())
        {
          String msg = "Request left a connection open: " + getRequestUrl(request) + " " +
              "To debug, _temporarily_ add this line to your action: " +
              "DatabaseContainer.getDefaultInstance().getBbDatabase().getConnectionManager().setTraceConnectionOpeners( true );  " +
              "and you will get a full stack dump locating where the connection was created. ";
          LogServiceFactory.getInstance().logWarning(msg);
        }
      }
    }
    finally
    {
      // Clean up the context manager
      ContextManagerFactory.getInstance().purgeContext();
    }
  }

  private String getRequestUrl(HttpServletRequest request)
  {
    String url = request.getRequestURI();
    if (null != request.getQueryString())
    {
      return url + "?" + request.getQueryString();
    }
    return url;
  }

  private void updateRequestForLogging(HttpServletRequest hreq)
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();

    // Update attributes in the http request for logging
    hreq.setAttribute(LOG_USER_PK1, ctx.getUserId().toExternalString());
    hreq.setAttribute(LOG_THREAD_NAME, Thread.currentThread().getName());
  }

  private boolean initRequestContext(HttpServletRequest hreq, HttpServletResponse hres)
  {
    try
    {
      // if encoding not yet set, assume UTF-8
      if (null == hreq.getCharacterEncoding())
      {
        hreq.setCharacterEncoding("UTF-8");
      }

      Context ctx = ContextManagerFactory.getInstance().setContext(hreq);
      hreq.setAttribute("bbContext", ctx);  // Used for tag support
      ctx.setAttribute("http.response", hres); // used by tag support
      setCustomHeader(hres);
      updateRequestForLogging(hreq);

      // A NullSession means no valid session came with the request, so no cookie is refreshed.
      boolean receivedCookie = !(BbSessionManagerServiceFactory.getInstance().getSession(hreq) instanceof NullSession);

      if (!receivedCookie)
      {
        return false;
      }

      boolean sendSessionCookie = shouldSendSessionCookie(hreq);

      if (!sendSessionCookie)
      {
        return false;
      }

      SessionCookieUtil.addSessionCookie(hreq, hres);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("RequestSessionFilter.initRequestContext()", e);
      return false;
    }
    return true;
  }

  /**
   * Cookies are withheld for cacheable resources, so shared caches never store a Set-Cookie, and
   * for content system and course archive requests.
   */
  private boolean shouldSendSessionCookie(HttpServletRequest hreq)
  {
    // We check a couple conditions to determine if we should really send the session cookie.

    // First, check if request is cacheable. If so we don't want to send a cookie.
    if (RequestContextUtil.get().isCacheable(hreq.getRequestURI()))
    {
      return false;
    }

    // If this is a content system request, don't send back a session cookie
    if (isContentSystemUrl(hreq))
    {
      return false;
    }

    return !(isCourseArchiveUrl(hreq));
  }

  /**
   * Only cacheable extensions outside the content system, archives and private course pages, and
   * only when no cookie was sent, get Explicit caching.
   */
  private CacheState getCacheStateForRequest(HttpServletRequest request, boolean sentSessionCookies)
  {
    // This method determines what cache state should be set for the given request.
    CacheState cacheSetting;

    // Check to see if the URI has a cacheable extension
    boolean isCacheableRequest = RequestContextUtil.get().isCacheable(request.getRequestURI());

    if (isCacheableRequest)
    {
      cacheSetting = CacheState.Explicit;

      // If this is a request to the content system, do not cache
      if (isContentSystemUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      // If this is a request to the archive system, do not cache
      else if (isCourseArchiveUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      // If this is a course page, do not cache
      else if (isPrivateCourseContentUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      // If session cookies were sent with this request, do not cache
      else if (sentSessionCookies)
      {
        cacheSetting = CacheState.Off;
      }
    }
    else
    {
      cacheSetting = CacheState.Off;
    }

    // For secure requests that would not be cached, leave caching to the browser's default
    // handling unless session cookies were sent with a non-POST request.
    if (request.isSecure() && CacheState.Off == cacheSetting)
    {
      if (!sentSessionCookies || "POST".equalsIgnoreCase(request.getMethod()))
      {
        cacheSetting = CacheState.Implicit;
      }
    }
    return cacheSetting;
  }

  private boolean isContentSystemUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/bbcswebdav");
  }

  private boolean isCourseArchiveUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/courses")
        && hreq.getRequestURI().contains("/archive");
  }

  private boolean isPrivateCourseContentUrl(HttpServletRequest hreq)
  {
    // The embedded session segment is removed before the prefix check so URLs with a session id
    // still match; paths containing "/ppg/" are exempt.
    return UrlUtil.unformatEmbeddedSessionUrl(hreq.getRequestURI()).startsWith("/courses/")
        && !hreq.getRequestURI().contains("/ppg/");
  }

  /**
   * Adds our (the appserver) name and the product string as custom headers to the response.
   *
   * @param response
   */
  private void setCustomHeader(HttpServletResponse response)
  {
    // Add the appserver name
    if (MACHINE_NAME == null)
    {
      // A missing property stays null and is looked up again on every request; the "-error-" value
      // on an exception is cached permanently.
      try
      {
        MACHINE_NAME = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname", null);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to load machine name from configuration", e);
        MACHINE_NAME = "-error-";
      }
    }

    response.setHeader(APP_MACHINE_NAME, MACHINE_NAME);

    // Add the product string
    if (PRODUCT_STRING == null)
    {
      StringBuilder productString = new StringBuilder();
      try
      {
        String softwareTitle = SystemRegistryUtil.getRawString(SOFTWARE_TITLE_KEY, null);
        if (null != softwareTitle)
        {
          productString.append(softwareTitle);
        }
      }
      catch (Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get " + SOFTWARE_TITLE_KEY + " from SystemRegistry!", knfe);
      }

      try
      {
        // This runs even with no title, so the product string may start with a space.
        productString.append(" ").append(LicenseUtil.getBuildNumber());
      }
      catch (Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get " + RELEASE_NUMBER_KEY + " from SystemRegistry!", knfe);
      }

      // With nothing to report the header is skipped and PRODUCT_STRING stays null, so the next
      // request tries again.
      if (productString.length() == 0)
      {
        return;
      }
      PRODUCT_STRING = productString.toString();
    }
    response.setHeader(PRODUCT_HEADER, PRODUCT_STRING);
  }

  /**
   * Set the Java thread name to include user and session information for debugging purposes.
   *
   * @return the previous thread name
   */
  private String setThreadName()
  {
    try
    {
      Thread thread = Thread.currentThread();
      String oldName = thread.getName();

      StringBuilder threadName = new StringBuilder(oldName);
      Context context = ContextManagerFactory.getInstance().getContext();

      threadName.append(": userId=")
          .append(context.getUserId().toExternalString());

      BbSession session = context.getSession();
      if (null != session)
      {
        // Only the MD5 of the session id is put into the thread name, never the raw id.
        threadName.append(", sessionId=").append(session.getBbSessionIdMd5());
      }
      thread.setName(threadName.toString());
      return oldName;
    }
    catch (UnsetContextException e)
    {
      return null;
    }
  }

  private void revertThreadName(String oldThreadName)
  {
    if (null != oldThreadName)
    {
      Thread.currentThread().setName(oldThreadName);
    }
  }

  public void init(FilterConfig filterConfig)
  {
    // Nothing to do
  }

  public void destroy()
  {
    // Nothing to do
  }


  /**
   * On the file server the cookie holds the file server id, so the session is loaded to return its
   * normal session MD5; returns null if no session is found.
   */
  public static String getSessionHash(HttpServletRequest request, boolean secured)
  {
    Cookie sessionCookie = getSessionCookie(request, secured);

    if (null == sessionCookie)
    {
      return null;
    }

    if (RequestContextUtil.get().isFileServerRequest(request))
    {
      BbSessionImpl session = SessionDAO.Factory.getInstance().loadSession(sessionCookie.getValue(), BbSessionType.FileServer);
      return session == null ? null : session.getBbSessionIdMd5();
    }
    else
    {
      return sessionCookie.getValue();
    }
  }

  public static Cookie getSessionCookie(HttpServletRequest request)
  {
    return getSessionCookie(request, request.isSecure());
  }

  public static Cookie getSessionCookie(HttpServletRequest request, boolean secured)
  {
    String cookieName = secured ? SECURED_SESSION_COOKIE : SESSION_COOKIE;

    Set<Cookie> cookies = CookieUtil.getCookies(request, cookieName, false);
    for (Cookie cookie : cookies)
    {
      String value = cookie.getValue();
      // Values of two characters or fewer are skipped, so placeholder or cleared cookies are
      // ignored and the next cookie is tried.
      if (null != value && value.length() > 2)
      {
        return cookie;
      }
    }

    // When processing file server requests, allow "non-secured" session cookies for backwards compatibility
    if (RequestContextUtil.get().isFileServerRequest(request))
    {
      cookies = CookieUtil.getCookies(request, SESSION_COOKIE, false);
      for (Cookie cookie : cookies)
      {
        String value = cookie.getValue();
        if (null != value && value.length() > 2)
        {
          return cookie;
        }
      }
    }
    return null;
  }

  /**
   * This enum represents the different values that can be set for the Cache-Control header.
   */
  private enum CacheState
  {
    // Response is marked as not cacheable
    Off,
    // Response is marked as cacheable
    Explicit,
    // No cache headers are set. Default setting.
    Implicit
  }
}
