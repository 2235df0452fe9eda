package blackboard.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Some functions for checking whether URLs can be displayed in a frame.
 *
 */
public class HostUtil
{
  /**
   * Factory singleton instance.
   */
  public static final IFactory<HostUtil>       Factory            = SingletonFactory.getFactory(new HostUtil());
  private static final String                  REQUEST_METHOD     = "HEAD";
  private static final String                  X_FRAME_OPTIONS    = "X-Frame-Options";
  private static final String                  SAMEORIGIN         = "SAMEORIGIN";
  private static final String                  DENY               = "DENY";
  private static final int                     TIMEOUT            = 1000;

  /**
   * Checks whether a URL should be opened in a frame.
   *
   * @param request
   *          The current HTTP request, to determine whether this is an HTTP or HTTPS URL.
   * @param href
   *          The URL to check.
   * @return Whether this URL can be opened in a frame.
   */
  public static boolean shouldOpenInFrame(HttpServletRequest request, String href)
  {
    // Empty and local URLs skip every check and may be framed.
    if (StringUtil.notEmpty(href) && !isLocalUrl(href))
    {
      String requestProtocol;
      // Without a request, the configured front-end protocol decides whether the page is HTTPS.
      if (request != null)
      {
        requestProtocol = request.getScheme();
      }
      else
      {
        requestProtocol = getProtocol();
      }
      if ("https".equalsIgnoreCase(requestProtocol))
      {
        // Request is HTTPS, must have a HTTPS link to display
        if (!"https".equalsIgnoreCase(UrlUtil.getProtocol(href)))
        {
          return false;
        }
      }

      // The parameter check runs before the network request made by canBeOpenedInFrame.
      if (isInsecureUrl(request, href) || !canBeOpenedInFrame(href))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks whether the URL may be displayed in a frame.
   *
   * @param href
   *          The URL to check.
   * @return false if the protocol does not match the server's or the resource's X-Frame-Options header disallows
   *         framing, otherwise true.
   */
  public static boolean canBeOpenedInFrame(String href)
  {
    if (isLocalUrl(href))
    {
      // No security issues with local URLs
      return true;
    }

    // Compared against the configured front-end protocol, which defaults to "https".
    if (!isProtocolMatching(href))
    {
      // Don't let resources be openned insecurely
      return false;
    }

    try
    {
      // Going through Factory lets the header check be replaced as one instance. Any failure, such
      // as a timeout or a malformed URL, allows framing.
      return !Factory.getInstance().doXFrameOptionsDisallowFrame(href);
    }
    catch (Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);
      // The header could not be checked; allow opening it in a frame.
      return true;
    }
  }

  /**
   * Validates the request's URL parameters, not href itself; href is only recorded on the security
   * event. A NullPointerException counts as a failed check, just like a SecurityException.
   */
  public static boolean isInsecureUrl(HttpServletRequest request, String href)
  {
    try
    {
      UrlParameterLock.getInstance().verifyUrlParameters(request, true);

      // No exception thrown, everything is fine
      return false;
    }
    catch (SecurityException | NullPointerException e)
    {
      // log the violation
      SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
      SecurityEventType type = mgr.getType(SecurityEventCode.InvalidUrlRedirect);
      SecurityEvent event = new SecurityEvent(type, "ignored");
      event.setRequestParameter("href", href);
      mgr.fireEvent(event, e);

      return true;
    }
  }

  private static boolean isLocalUrl(String href)
  {
    String host = UrlUtil.getHostName(null);
    return UrlUtil.isLocal(host, href);
  }

  boolean doXFrameOptionsDisallowFrame(String href) throws IOException
  {
    URL url = new URL(href);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    return doXFrameOptionsDisallowFrame(conn);
  }

  /**
   * HEAD avoids downloading the body. The method and the 1000 ms timeouts must be set before
   * getHeaderField, because that call opens the connection.
   */
  boolean doXFrameOptionsDisallowFrame(HttpURLConnection conn) throws IOException
  {
    try{
      conn.setRequestMethod(REQUEST_METHOD);
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      String value = conn.getHeaderField(X_FRAME_OPTIONS);
      // Only SAMEORIGIN or DENY, in any case, block framing. SAMEORIGIN blocks it because the
      // resource is on another host. A missing header or any other value allows it.
      return SAMEORIGIN.equalsIgnoreCase(value) || DENY.equalsIgnoreCase(value);
    }
    finally
    {
      conn.disconnect();
    }
  }

  /**
   * The protocol of the resource must match the protocol used by the server.
   *
   * @param href
   * @return true if the protocols match
   */
  private static boolean isProtocolMatching(String href)
  {
    return getProtocol().equalsIgnoreCase(UrlUtil.getProtocol(href));
  }

  private static String getProtocol()
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    return configService.getBbProperty("bbconfig.frontend.protocol", "https");
  }
}
