package blackboard.platform.session;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Cookie lookups on requests.
 */
public class CookieUtil
{
  /**
   * @param ignoreCase whether the cookie name is matched without regard to case
   * @return the request's cookies with the name, in request order (a request may carry several)
   */
  public static Set<Cookie> getCookies(HttpServletRequest request, String name, boolean ignoreCase)
  {
    Set<Cookie> result = new LinkedHashSet<Cookie>();
    Cookie[] cookies = request.getCookies();
    // getCookies returns null when the request has no cookies, and a null name matches nothing.
    // Both cases give an empty set.
    if (cookies != null && name != null)
    {
      for (Cookie c : cookies)
      {
        // With ignoreCase, names differing only in letter case both match, and every such cookie
        // is collected.
        if (ignoreCase ? name.equalsIgnoreCase(c.getName()) : name.equals(c.getName()))
        {
          result.add(c);
        }
      }
    }
    return result;
  }

  /**
   * @return true if the request has a cookie of the name with exactly the value
   * @throws IllegalArgumentException if no value is given
   */
  public static boolean isCookiePresent(HttpServletRequest request, String name, String value, boolean ignoreCase)
  {
    // A null value is rejected rather than taken to match cookies that have no value.
    if (value == null)
    {
      throw new IllegalArgumentException("No cookie value to compare");
    }
    for (Cookie c : getCookies(request, name, ignoreCase))
    {
      // The value comparison is always case-sensitive, even when ignoreCase applies to the name.
      if (value.equals(c.getValue()))
      {
        return true;
      }
    }
    return false;
  }
}
