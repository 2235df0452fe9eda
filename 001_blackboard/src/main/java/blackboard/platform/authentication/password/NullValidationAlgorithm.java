/*
 * Claims stored passwords marked "{empty}" and rejects every provided password against them.
 */
package blackboard.platform.authentication.password;

public class NullValidationAlgorithm implements PasswordValidationAlgorithm
{
  @Override
  public String getPrefix()
  {
    return "{empty}";
  }

  @Override
  public boolean validatePassword(String providedPassword, String storedPassword)
  {
    return false;
  }
}
