/*
 * Servlet filter that passes each HTTP request through an XssParameterRequestFilter before
 * continuing down the chain. getFilter queries the extension registry on every call and takes the
 * first registered extension. When none is registered, it falls back to a shared pass-through
 * filter that returns the request unchanged. Non-HTTP requests are forwarded untouched, and init
 * and destroy do nothing, so the filter keeps no per-instance state.
 */
package blackboard.platform.servlet;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.security.XssParameterRequestFilter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class XssInputValidationFilter implements Filter
{

  public XssInputValidationFilter()
  {
    super();
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    ServletRequest filteredRequest = request;
    if (request instanceof HttpServletRequest)
    {
      // Because the registry is consulted per request, the filter in use follows whatever
      // extensions are registered at that moment.
      filteredRequest = getFilter().filterRequest((HttpServletRequest)request);
    }
    
    // The chain gets the filtered request, which may be a wrapper, so later filters and servlets
    // see its parameter view.
    chain.doFilter(filteredRequest, response);
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException
  {
  }
  
  /**
   * Gets a filter from the XSS_PARAMETER_FILTER_EXTENSION_POINT extension point.
   * If there is one return it.  Otherwise return a NULL_FILTER.
   * 
   * @return An XssParameterFilter
   */
  public static final XssParameterRequestFilter getFilter()
  {
    final Collection<XssParameterRequestFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions(
        XSS_PARAMETER_FILTER_EXTENSION_POINT);

    if (filters.isEmpty())
    {
      return NULL_FILTER;
    }
    else
    {
      // When several extensions are registered, only the first in the collection's iteration order
      // is used.
      return filters.iterator().next();
    }
  }

  private static final String XSS_PARAMETER_FILTER_EXTENSION_POINT = "blackboard.platform.xssParameterRequestFilter";

  private static final XssParameterRequestFilter NULL_FILTER = new NullXssParameterRequestFilter();

  /**
   * This implementation of a XssParamaterFilter does not alter the incoming HttpServletRequest
   * at all.
   */
  protected static class NullXssParameterRequestFilter implements XssParameterRequestFilter
  {

    @Override
    public HttpServletRequest filterRequest(final HttpServletRequest incomingRequest)
    {
      return incomingRequest;
    }

  }

}
