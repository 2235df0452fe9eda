package blackboard.platform.security.authentication.validators;

/**
 * Validator of a current stored format: the stored password stays as it is.
 */
public abstract class ModernPasswordValidator extends AbstractPasswordValidator
{
  /**
   * A current format is never stored again, so no decoded password is given out.
   */
  public boolean shouldPasswordBeResaved()
  {
    return false;
  }

  public String getDecodedPassword()
  {
    return null;
  }

  /**
   * Validators that check the whole submission in validate() (challenge/response) have no
   * per-charset check; for them no charset matches.
   */
  @Override
  protected boolean validateForUserCharset(String userEncoding)
  {
    return false;
  }
}
