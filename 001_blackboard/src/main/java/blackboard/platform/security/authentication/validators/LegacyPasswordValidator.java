package blackboard.platform.security.authentication.validators;

/**
 * Validator of a stored format that is no longer written: after a successful validation the
 * password should be stored again in the current format, from the decoded submitted password.
 */
public abstract class LegacyPasswordValidator extends AbstractPasswordValidator
{
  /**
   * Set by the subclass while validating; null until then.
   */
  protected String _decodedPassword;

  public boolean shouldPasswordBeResaved()
  {
    return true;
  }

  public String getDecodedPassword()
  {
    return _decodedPassword;
  }
}
