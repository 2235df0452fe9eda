package blackboard.platform.security;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class XssRequestFilterFactory
{
  public static final String XSS_FILTER_EXTENSION_POINT = "blackboard.platform.xssRequestFilter";
  /**
   * Stateless pass-through, so a single shared instance is used for every call.
   */
  private static final XssRequestFilter NULL_FILTER = new NullXssRequestFilter();

  /**
   * Gets the first registered request filter.
   *
   * @return the first request filter in the registry, or a pass-through filter if none is registered
   */
  public static final XssRequestFilter getFilter()
  {
    Collection<XssRequestFilter> filters =  ExtensionRegistryFactory.getInstance().getExtensions(XSS_FILTER_EXTENSION_POINT);
    // An empty registry yields the pass-through filter, so callers never receive null.
    if( filters.isEmpty() )
      return NULL_FILTER;

    // With several filters registered, only the first in registry order is used.
    return filters.iterator().next();
  }

  /**
   * Pass-through filter that leaves the request and its parameters unchanged.
   */
  protected static class NullXssRequestFilter
    implements XssRequestFilter
  {

    public HttpServletRequest filterRequest(HttpServletRequest request)
    {
      // No wrapping; the caller gets back the same request object.
      return request;
    }

    public String[] getUnfilteredParameterValues(HttpServletRequest request, String name)
    {
      // Since nothing is filtered, the unfiltered values are simply the request's own parameter
      // values.
      return request.getParameterValues(name);
    }

  }
}
