package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Base of username/password validators.
 */
@PublicAPI
public abstract class AbstractUsernamePasswordValidator implements UsernamePasswordValidator
{
  /**
   * Redeclared abstract, so every subclass must implement validation itself.
   */
  public abstract ValidationResult validate(String username, String password);
}
