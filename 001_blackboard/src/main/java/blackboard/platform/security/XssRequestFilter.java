/*
 * Request filter contract that can also return a parameter's values without filtering.
 */
package blackboard.platform.security;

import javax.servlet.http.HttpServletRequest;

public interface XssRequestFilter
{
  public HttpServletRequest filterRequest(HttpServletRequest request);

  public String[] getUnfilteredParameterValues(HttpServletRequest request, String name);
}
