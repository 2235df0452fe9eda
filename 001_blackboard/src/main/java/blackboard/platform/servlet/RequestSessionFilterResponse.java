package blackboard.platform.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response as seen behind RequestSessionFilter: URLs are never rewritten to carry the
 * container session id, since sessions travel in cookies only.
 */
public class RequestSessionFilterResponse extends HttpServletResponseWrapper
{
  public RequestSessionFilterResponse(HttpServletResponse response)
  {
    super(response);
  }

  /**
   * Returns the URL unchanged, so no session id is appended where it would show in links and logs.
   */
  @Override
  public String encodeURL(String url)
  {
    return url;
  }

  @Override
  public String encodeRedirectURL(String url)
  {
    return url;
  }

  /**
   * The deprecated variants must match, or callers using them would still get rewritten URLs.
   */
  @Override
  @Deprecated
  public String encodeUrl(String url)
  {
    return url;
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url)
  {
    return url;
  }
}
