package blackboard.platform.servlet;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.ext.NonceCheckExclusionExtension;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * NonceFilter used in dev mode to check for nonces
 *
 */
public class DevNonceFilter implements Filter
{
  /**
   * recordNonceCheck sets this request attribute. If it is absent after a POST, no nonce check
   * ran.
   */
  private static final String NONCE_CHECKED = "development.mode.nonce.checked";
  private static boolean _devMode = false;
  /**
   * Each URI is warned about at most once until clearLoggedPaths runs. The set is shared by all
   * filter instances.
   */
  private static Set<String> _loggedPaths = new HashSet<String>();

  /* (non-Javadoc)
   *
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy()
  {
  }

  /**
   * This filter only acts while we are in DEV mode.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    try
    {
      // flag dev mode to the client with a response header
      if(_devMode && response instanceof HttpServletResponse)
      {
        ((HttpServletResponse)response).addHeader("X-Blackboard-noncefilter", Boolean.toString(_devMode));
      }

      chain.doFilter(request, response);
    }
    finally
    {
      // This check sits in finally, after the chain, so it sees the attribute set during handling
      // and still runs when handling throws.
      if(_devMode && request instanceof HttpServletRequest &&
          response instanceof HttpServletResponse)
      {
        HttpServletRequest hrequest = (HttpServletRequest) request;
        if ("POST".equals(hrequest.getMethod()))
        {
          Boolean checked = (Boolean)request.getAttribute(NONCE_CHECKED);
          if (checked == null || ! checked.booleanValue())
          {
            String requestUri = hrequest.getRequestURI();
            String queryString = UrlUtil.constructQueryString(hrequest);
            if (!knownSafePOSTorLoggedAlready(hrequest, requestUri))
            {
              LogServiceFactory.getInstance().logWarning("NONCEWARNING: No nonce check on: " + requestUri + "?" + queryString);
            }
          }
        }
      }
    }
  }

  /**
   * @param request the current request
   * @param requestUri the request URI
   * @return true if this path is known to be safe or has already been logged
   */
  private boolean knownSafePOSTorLoggedAlready(HttpServletRequest request, String requestUri)
  {
    // A null URI is treated as safe, so nothing is logged for it.
    if (requestUri == null) return true;

    // Even in dev mode, these should be okay
    if (requestUri.indexOf("dwr_open/call/plaincall") != -1) return true;
    if (requestUri.indexOf("/webapps/login/") != -1) return true;

    Collection<NonceCheckExclusionExtension> exclusions =
        ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.nonceCheckExclusion");

    if (exclusions != null)
    {
        // The first extension returning non-null decides, whichever way. Null defers to the next
        // extension and then to the logged-path check.
        for(NonceCheckExclusionExtension exclusion : exclusions)
        {
            Boolean result = exclusion.knownSafePOSTorLoggedAlready(request, requestUri);
            if (result != null)
            {
                return result.booleanValue();
            }
      }
    }

    // if already logged - ok
    if (_loggedPaths.contains(requestUri)) return true;
    // Recording the URI here makes the warning fire only once per URI.
    _loggedPaths.add(requestUri);
    // else .. NOT okay ...
    return false;
  }

  /* (non-Javadoc)
   *
   * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
   */
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  // utility functions
  public static void clearLoggedPaths()
  {
    _loggedPaths.clear();
    LogServiceFactory.getInstance().logWarning("NONCEWARNING: Paths cleared");
  }

  public static void setDevMode (boolean newmode)
  {
    _devMode = newmode;
    LogServiceFactory.getInstance().logWarning("NONCEFILTER: " + (_devMode?"Enabled":"Disabled"));
  }

  // be conservative -- if not turned on yet, don't return true
  public static boolean getDevMode()
  {
    return _devMode;
  }

  /**
   * Does nothing outside dev mode, where the filter performs no check.
   */
  public static void recordNonceCheck(HttpServletRequest request)
  {
      if (_devMode)
      {
          request.setAttribute(NONCE_CHECKED, Boolean.TRUE);
      }
  }

}
