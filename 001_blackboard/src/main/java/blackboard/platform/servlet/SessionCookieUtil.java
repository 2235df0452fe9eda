package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.security.SecurityUtil;
import org.apache.tomcat.util.http.ServerCookie;

public class SessionCookieUtil
{
  /**
   * 473040000 seconds; leap days are not counted.
   */
  public static final int LONG_COOKIE_TIMEOUT = 60 * 60 * 24 * 365 * 15; // 15 years in seconds
  public static final String SET_COOKIE = "Set-Cookie";
  static final String PERSISTENT_COOKIE_KEY = "bbcms_auth_use_persist_cookies";

  private static final boolean COOKIE_HTTP_ONLY = true;

  /**
   * Adds a BbSession cookie(s) to the given <code>HttpServletResponse</code> object based on given <code>BbSession</code> object.
   *
   * @param req     The <code>HttpServletRequest</code> object.
   * @param res     The <code>HttpServletResponse</code> object.
   * @param session The <code>BbSession</code> object.
   */
  public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res, BbSession session)
  {
    // file server requests get the file server session id, all others the normal session id
    if (RequestContextUtil.get().isFileServerRequest(req))
    {
      addSessionCookie(res, session.getBbFileServerSessionIdMd5(), BbSessionType.FileServer);
    }
    else
    {
      addSessionCookie(res, session.getBbSessionIdMd5(), BbSessionType.Normal);
    }

    // secure requests additionally get the secure session id
    if (req.isSecure())
    {
      // Secure requests get a second cookie with the secure id, in addition to the normal or file
      // server cookie.
      addSessionCookie(res, session.getBbSecureSessionIdMd5(), BbSessionType.Secure);
    }
  }

  public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);
    if (null == session)
    {
      LogServiceFactory.getInstance().logDebug("No session found in request");
      return;
    }

    addSessionCookie(req, res, session);
  }

  /**
   * An empty or null id writes no header, so a session type without an id is skipped silently.
   */
  private static void addSessionCookie(HttpServletResponse res, String value, BbSessionType type)
  {
    if (StringUtil.notEmpty(value))
    {
      Cookie sessionCookie = buildSessionCookie(value, type);
      // The header is built by hand so HttpOnly is always set, which Cookie cannot express here;
      // addHeader keeps earlier Set-Cookie headers.
      res.addHeader(SET_COOKIE, getHeaderFromCookie(sessionCookie));
    }
  }

  private static String getHeaderFromCookie(final Cookie cookie)
  {
    final StringBuffer header = new StringBuffer();

    // appendCookieValue uses system variables. If the System's SecurityManager is enabled, then to follow the Java Security model, we have to wrap it in
    // an AccessController.doPrivileged command
    if (SecurityUtil.isPackageProtectionEnabled())
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          ServerCookie.appendCookieValue(header, cookie.getVersion(), cookie.getName(), cookie.getValue(), cookie.getPath(), cookie.getDomain(), cookie.getComment(), cookie.getMaxAge(), cookie.getSecure(), COOKIE_HTTP_ONLY);
          return null;
        }
      });
    }
    else
    {
      ServerCookie.appendCookieValue(header, cookie.getVersion(), cookie.getName(), cookie.getValue(), cookie.getPath(), cookie.getDomain(), cookie.getComment(), cookie.getMaxAge(), cookie.getSecure(), COOKIE_HTTP_ONLY);
    }

    return header.toString();
  }

  public static String getSessionId(HttpServletRequest req, BbSession session)
  {
    if (req.isSecure())
    {
      return session.getBbSecureSessionIdMd5();
    }
    else
    {
      return session.getBbSessionIdMd5();
    }
  }

  /**
   * Determine the name for a session id cookie depending on type.
   *
   * @param type the type of session being referenced
   * @return the name of the session id cookie
   */
  private static String getCookieName(BbSessionType type)
  {
    return type.isFileType() ? RequestSessionFilter.FILE_SESSION_COOKIE :
        type.isSecureType() ? RequestSessionFilter.SECURED_SESSION_COOKIE :
            RequestSessionFilter.SESSION_COOKIE;
  }

  public static Cookie buildSessionCookie(String sessionId, boolean isSecure)
  {
    return isSecure ? buildSessionCookie(sessionId, BbSessionType.Secure) : buildSessionCookie(sessionId, BbSessionType.Normal);
  }

  public static Cookie buildSessionCookie(String sessionId, BbSessionType type)
  {
    // Under a file server type, getCookieName checks the file type first, so it gets the file
    // server name even if it is also a secure type.
    Cookie sessionCookie = new Cookie(getCookieName(type), sessionId);

    // This guarantees the session id is passed back for all urls under the
    // context path
    sessionCookie.setPath("/");

    boolean usePersistentCookie = false;
    try
    {
      // A registry failure falls back to a browser-session cookie (max age -1) rather than failing
      // cookie creation.
      usePersistentCookie = usePersistentContentSystemCookies();
    }
    catch (Exception pe)
    {
      String msg = String.format("Exception occurred while getting %s", PERSISTENT_COOKIE_KEY);
      LogServiceFactory.getInstance().logError(msg, pe);
    }

    if (usePersistentCookie)
    {
      sessionCookie.setMaxAge(LONG_COOKIE_TIMEOUT);
    }
    else
    {
      sessionCookie.setMaxAge(-1);
    }

    // Secure session cookies are only to be passed back over secure connections
    if (type.isSecureType())
    {
      sessionCookie.setSecure(true);
    }
    return sessionCookie;
  }

  private static boolean usePersistentContentSystemCookies()
  {
    return SystemRegistryUtil.getBoolean(PERSISTENT_COOKIE_KEY, false);
  }
}
