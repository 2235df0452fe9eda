package blackboard.platform.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request-level view of the context; values come from the live servlet request and may be null
 * outside a request.
 */
public interface RequestContext
{
  /**
   * Key under which a guest's chosen locale is stored.
   */
  static final String SESSION_LOCALE = "guest.session.locale";
  /**
   * Key used to hold the HttpSession.
   */
  static final String HTTP_SESSION = "request.http_session";

  /**
   * Gets the browser's locale.
   * 
   * @return the browser's locale.
   */
  public String getBrowserLocale();
  
  /**
   *  Gets the guest session local if one exists.
   * @return The guest session local if one exists; otherwise null.
   */
  public String getGuestSessionLocale();

  /**
   * Gets the value of the request parameter.
   * 
   * @param name
   * @return the value of the request parameter.
   */
  public String getRequestParameter(String name);
  
  /**
   * Gets the value of the request attribute.
   * 
   * @param name
   * @return the value of the request attribute.
   */
  public Object getRequestAttribute(String name);

  /**
   * Gets the request URL.
   * 
   * @return the request URL.
   */
  public String getRequestUrl();
  
  /**
   * Gets the request.
   * 
   * @return the ServletRequest.
   */
  public HttpServletRequest getRequest();
  
  /**
   * Gets the HttpSession.
   * 
   * @return the ServletSession.
   */
  public HttpSession getHttpSession();
  
  /**
   * Gets the name of the current host.
   * 
   * @return The name of the current host.
   */
  public String getHostName();
  
  /**
   * Gets the host IP address.
   * 
   * @return The host IP address as a dotted quad.
   */
  public String getIPAddress();
  

}
