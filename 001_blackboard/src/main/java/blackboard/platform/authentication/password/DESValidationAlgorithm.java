package blackboard.platform.authentication.password;

import org.mortbay.util.UnixCrypt;

/*
 * Encapsulates validation of passwords stored as DES crypt hashes with the "{des}" prefix.
 */
public class DESValidationAlgorithm implements PasswordValidationAlgorithm
{

  @Override
  public String getPrefix()
  {
    return "{des}";
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    // The stored form is "{des}" followed by the crypt hash. Its first two characters are the
    // salt, and the comparison ignores case.
    String password = storedPassword.substring(getPrefix().length());
    String salt = password.substring(0, 2);

    return password.equalsIgnoreCase(UnixCrypt.crypt(providedPassword, salt));
  }

}
