package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.AccessManagerServiceFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirect and current-user helpers of the legacy authentication path.
 */
public class HttpAuthUtil
{
  /** Where users land after logging out. */
  public static final String LOGOUT_TARGET = "/webapps/login/?action=relogin";

  /** @return the user of the current context, or null when there is none */
  public static User getCurrentUser()
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    // Returns null when there is no context, rather than throwing.
    return cm.isContextSet() ? cm.getContext().getUser() : null;
  }

  public static void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // Login goes through the access manager, while logout redirects directly to LOGOUT_TARGET.
    AccessManagerServiceFactory.getInstance().sendLoginRedirect(request, response);
  }

  public static void sendLogoutRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    sendRedirect(request, response, LOGOUT_TARGET);
  }

  /** Redirects to a location; a path without a host is taken relative to the server root. */
  public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String location)
    throws IOException
  {
    String target = location;
    if (target == null || target.length() == 0)
    {
      // A null or empty location redirects to the server root.
      target = "/";
    }
    else if (!target.startsWith("/") && !target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*"))
    {
      target = "/" + target;
    }
    // encodeRedirectURL may add the session id when cookies are not in use.
    response.sendRedirect(response.encodeRedirectURL(target));
  }
}
