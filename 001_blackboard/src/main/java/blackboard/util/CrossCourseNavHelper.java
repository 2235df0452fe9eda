package blackboard.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Helps pages reached through the cross-course navigation menu: a link from that menu opens the
 * same page in another course and names, in a request parameter, where to go when the user may
 * not see the page there.
 */
public class CrossCourseNavHelper
{
  /** Request parameter carrying the URL to go to when access to the target page is denied. */
  public static final String FAILURE_URL_PARAMETER = "crossCourseNavFailureUrl";

  private CrossCourseNavHelper()
  {
  }

  /**
   * @return the failure URL given with a cross-course navigation request (only one pointing at
   *         this server is taken), else the given default (may be null: no redirect).
   */
  public static String getFailureRedirectUrl( HttpServletRequest request, String defaultUrl )
  {
    // A null request returns the default. The short-circuit means getHostName is never reached
    // with a null request.
    String url = request == null ? null : request.getParameter( FAILURE_URL_PARAMETER );
    // A URL that UrlUtil.isLocal rejects for this request's host falls back to the default.
    if ( StringUtil.notEmpty( url ) && UrlUtil.isLocal( UrlUtil.getHostName( request ), url ) )
    {
      return url;
    }
    return defaultUrl;
  }
}
