/*
 * Checks a password against a stored "$1$" crypt value by calling UnixMD5Crypt with the whole
 * stored string as salt, comparing case-insensitively.
 */
package blackboard.platform.authentication.password;

import blackboard.platform.security.authentication.UnixMD5Crypt;

public class MD5UnixCryptValidationAlgorithm implements PasswordValidationAlgorithm
{
  @Override
  public String getPrefix()
  {
    return "$1$";
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    return storedPassword.equalsIgnoreCase(UnixMD5Crypt.crypt(providedPassword, storedPassword));
  }
}
