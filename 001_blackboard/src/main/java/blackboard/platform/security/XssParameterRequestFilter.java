/*
 * Contract that takes a request and returns the request to use.
 */
package blackboard.platform.security;

import javax.servlet.http.HttpServletRequest;

public interface XssParameterRequestFilter
{

  public HttpServletRequest filterRequest(HttpServletRequest request);
  
}
