/*
 * Servlet filter that enforces HTTPS and adds security headers. When the front-end protocol is
 * configured as https, it answers any non-secure request with a 301 redirect and stops the chain.
 * Otherwise it sets the Strict-Transport-Security header, an optional nosniff header and a P3P
 * header, then passes the request on. Protocol and HSTS settings are read once in init; the
 * nosniff setting is read again on each request.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.UrlUtil;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestSecurityFilter implements Filter
{
  private static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";
  private String _protocol;
  private boolean _useSts;
  private int _stsMaxAge;

  public void init (FilterConfig filterConfig) throws ServletException
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // A missing protocol property throws here, so the filter fails to initialize.
    _protocol = Preconditions.checkNotNull(configService.getBbProperty("bbconfig.frontend.protocol"));
    // Boolean.valueOf yields false for null or any value other than "true", ignoring case.
    _useSts = Boolean.valueOf(configService.getBbProperty("bbconfig.appserver.https.sts.enabled"));
    // A missing or non-numeric max-age makes Integer.valueOf throw and init fail.
    _stsMaxAge = Integer.valueOf(configService.getBbProperty("bbconfig.appserver.https.sts.maxage"));
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException
  {
    if (response instanceof HttpServletResponse)
    {
      // The request is cast without a check, on the assumption that an HTTP response comes with an
      // HTTP request.
      HttpServletRequest req = (HttpServletRequest)request;
      HttpServletResponse res = (HttpServletResponse)response;

      // On redirect the chain is skipped entirely, so no headers are set and no downstream filter
      // runs.
      if (redirectIfInsecure(req, res))
      {
        return;
      }

      setSecurityHeaders(req, res);
      setP3PHeader(res);
    }

    // Non-HTTP responses pass through with no checks or headers.
    chain.doFilter(request, response);
  }

  public void destroy()
  {
    // Nothing to do
  }

  private boolean redirectIfInsecure (HttpServletRequest req, HttpServletResponse res)
  {
    if ("https".equals(_protocol) && !req.isSecure())
    {
      res.setStatus(301);
      res.setHeader("Location", UrlUtil.calculateHttpsRedirectLocation(req));
      return true;
    }
    return false;
  }

  private void setP3PHeader (HttpServletResponse res)
  {
    // send a header letting the client know that we (the appserver) will set cookies
    res.setHeader("P3P", "CP=\"CAO PSA OUR\"");
  }

  /**
   * Sets the Strict-Transport-Security header on secure requests when enabled, and the
   * nosniff header when configured.
   *
   * @param req
   * @param res
   */
  private void setSecurityHeaders(HttpServletRequest req, HttpServletResponse res){
    // HSTS is sent only over secure connections; a max-age of 600 produces "max-age=600".
    if(_useSts && req.isSecure()) {
      res.setHeader(STRICT_TRANSPORT_SECURITY, "max-age=" + _stsMaxAge);
    }

    ConfigurationService cs = ConfigurationServiceFactory.getInstance();
    // The property defaults to "false", and only the exact string "true" enables nosniff.
    if ("true".equals(cs.getBbProperty("security.send.nosniff.dont.filter.txt.use.whitelist", "false")))
    {
      res.setHeader("X-Content-Type-Options", "nosniff");
    }

  }
}
