package blackboard.platform.branding;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The personal display style a user picked (the high contrast setting). It is kept in the session,
 * or before login in the {@link #HIGH_CONTRAST} cookie.
 */
public class PersonalStyleHelper
{
  public static final String HIGH_CONTRAST = "bb_highContrast";

  private PersonalStyleHelper()
  {
  }

  public static boolean isHighContrast( HttpServletRequest request )
  {
    if ( null == request )
    {
      return false;
    }
    // Passing false avoids creating a session just to read the setting.
    HttpSession session = request.getSession( false );
    // A session value, even false, wins over the cookie.
    if ( null != session && null != session.getAttribute( HIGH_CONTRAST ) )
    {
      return Boolean.TRUE.equals( session.getAttribute( HIGH_CONTRAST ) );
    }
    Cookie[] cookies = request.getCookies();
    if ( null != cookies )
    {
      for ( Cookie cookie : cookies )
      {
        if ( HIGH_CONTRAST.equals( cookie.getName() ) )
        {
          // Any value other than "true", with case ignored, counts as off.
          return Boolean.parseBoolean( cookie.getValue() );
        }
      }
    }
    return false;
  }

  public static void setHighContrast( HttpServletRequest request, boolean highContrast )
  {
    // Creates a session when none exists. The cookie is not written here.
    request.getSession().setAttribute( HIGH_CONTRAST, Boolean.valueOf( highContrast ) );
  }
}
