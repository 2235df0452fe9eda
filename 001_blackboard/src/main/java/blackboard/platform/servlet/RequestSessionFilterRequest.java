package blackboard.platform.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as seen behind RequestSessionFilter: session ids are taken from cookies only, never
 * from the URL.
 */
public class RequestSessionFilterRequest extends HttpServletRequestWrapper
{
  public RequestSessionFilterRequest(HttpServletRequest request)
  {
    super(request);
  }

  /**
   * Reports false even when the container found an id in the URL, so code behind the filter never
   * treats a URL-borne session as valid.
   */
  @Override
  public boolean isRequestedSessionIdFromURL()
  {
    return false;
  }

  /**
   * The deprecated spelling must answer the same, or callers using it would see the URL id.
   */
  @Override
  @Deprecated
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }
}
