package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the security and authentication failures; may carry the request that failed.
 */
@PublicAPI
public class BbSecurityException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * The request is transient and not serialized. After deserialization, getRequest and
   * getRecallUrl return null.
   */
  private transient HttpServletRequest _request;

  public BbSecurityException()
  {
    super();
  }

  public BbSecurityException(String msg)
  {
    super(msg);
  }

  public BbSecurityException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbSecurityException(Throwable cause)
  {
    super(cause);
  }

  public BbSecurityException(String msg, HttpServletRequest request)
  {
    super(msg);
    _request = request;
  }

  /** @return the request during which the failure happened, or null */
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  /**
   * @return the URL (path and query) the user was trying to reach, to return to after login; null
   *         when no request is known
   */
  public String getRecallUrl()
  {
    if (_request == null)
    {
      return null;
    }
    String query = _request.getQueryString();
    // This is the path and query only, with no scheme or host. For example, URI "/a/b" with query
    // "c=1" gives "/a/b?c=1".
    return _request.getRequestURI() + ((query == null) ? "" : "?" + query);
  }
}
