package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * An extra link a provider handler shows next to its providers (label and URL).
 */
@PublicAPI
public class AuthenticationProviderHandlerLink
{
  private final String _label;
  private final String _url;

  /**
   * Both values are kept exactly as given, with no null check.
   */
  public AuthenticationProviderHandlerLink(String label, String url)
  {
    _label = label;
    _url = url;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getUrl()
  {
    return _url;
  }
}
