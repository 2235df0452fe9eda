package blackboard.platform.security.authentication.validators;

import blackboard.platform.security.authentication.BbAuthenticationFailedException;

/**
 * Checks a submitted password against the stored one in one stored format.
 */
public interface PasswordValidator
{
  /**
   * Checks the submitted password against the stored one in this validator's format.
   */
  public boolean validate() throws BbAuthenticationFailedException;

  /** @return true when the stored password uses an outdated format and should be stored again */
  public boolean shouldPasswordBeResaved();

  /** @return the submitted password in plain text, once validation decoded it (null otherwise) */
  public String getDecodedPassword();
}
