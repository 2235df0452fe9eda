package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.servlet.RequestSessionFilter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Expires the session cookies of a request on logout.
 */
public class CookieKillerHelper
{
  public static final IFactory<CookieKillerHelper> Factory = SingletonFactory.getFactory(new CookieKillerHelper());

  private static final String[] SESSION_COOKIES = { RequestSessionFilter.SESSION_COOKIE,
      RequestSessionFilter.SECURED_SESSION_COOKIE, RequestSessionFilter.FILE_SESSION_COOKIE };

  public void killCookies(HttpServletRequest request, HttpServletResponse response)
  {
    for (String name : SESSION_COOKIES)
    {
      // Empty value, path "/" and max age 0 tell the browser to delete the cookie of that name and
      // path.
      Cookie cookie = new Cookie(name, "");
      cookie.setPath("/");
      cookie.setMaxAge(0);
      // Only the secure session cookie is marked secure, and only when the request itself came
      // over HTTPS.
      cookie.setSecure(request.isSecure() && RequestSessionFilter.SECURED_SESSION_COOKIE.equals(name));
      response.addCookie(cookie);
    }
  }
}
