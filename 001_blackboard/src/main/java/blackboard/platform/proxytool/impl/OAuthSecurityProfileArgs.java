package blackboard.platform.proxytool.impl;

/**
 * What OAuth message signing needs: the HTTP method and URL of the request and the consumer key
 * and secret.
 */
public class OAuthSecurityProfileArgs
{
  private final String _method;
  private final String _url;
  private final String _key;
  private final String _secret;

  /**
   * Values are kept as given, with no null or format check.
   */
  public OAuthSecurityProfileArgs(String method, String url, String key, String secret)
  {
    _method = method;
    _url = url;
    _key = key;
    _secret = secret;
  }

  public String getMethod() { return _method; }
  public String getUrl() { return _url; }
  public String getKey() { return _key; }
  public String getSecret() { return _secret; }
}
