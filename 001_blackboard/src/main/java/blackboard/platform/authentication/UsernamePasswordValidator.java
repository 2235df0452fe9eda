package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Checks a username and password for one authentication provider.
 */
@PublicAPI
public interface UsernamePasswordValidator
{
  /**
   * Any status but Continue stops the providers after this one from being tried, Error included.
   */
  public ValidationResult validate(String username, String password);
}
