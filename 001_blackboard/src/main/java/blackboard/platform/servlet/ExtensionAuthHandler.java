package blackboard.platform.servlet;

/**
 * Equivalent of a security handler for application extension content
 * contributed through Building Blocks.
 */
public interface ExtensionAuthHandler
{
  /**
   * Key under which handlers for this interface are looked up.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.extensionAuthHandler";

  /**
   * Whether or not this authorizer handles requests to the specified
   * context-relative URI.
   * 
   * @param uri The application URI.
   * @return True if this handler deals with security matching the specified
   *         URI.
   */
  public boolean handlesRequest(String uri);

  /**
   * Secure a context-relative web application URI.
   * 
   * @param uri The request URI.
   * @return True if the request should and can be handled; otherwise false.
   */
  public boolean isAuthorized(String uri);
}
