package blackboard.platform.servlet;

import blackboard.platform.security.XssRequestFilterFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Passes HTTP requests through the registered XSS request filter before the rest of the chain.
 */
public class XssServletFilter implements Filter
{
  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    ServletRequest filtered = request;
    // Non-HTTP requests pass through unchanged, since the XSS filter only takes an
    // HttpServletRequest.
    if (request instanceof HttpServletRequest)
    {
      filtered = XssRequestFilterFactory.getFilter().filterRequest((HttpServletRequest) request);
    }
    // What filterRequest returned, not the original request, goes down the chain, so later filters
    // and servlets see that.
    chain.doFilter(filtered, response);
  }

  @Override
  public void destroy()
  {
  }
}
