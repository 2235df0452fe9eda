package blackboard.platform.authentication.password;

/**
 * Returns from getPrefix may be null, as in MD5ValidationAlgorithm. The implementations here
 * accept the stored value with their own prefix still on it, and DESValidationAlgorithm requires
 * it.
 */
public interface PasswordValidationAlgorithm
{
  /**
   * The name of the extension point. {@value PasswordValidationAlgorithm#EXTENSION_POINT}
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authPasswordValidationAlgorithm";

  /**
   * Returns the prefix that is used in front of passwords that are to be sent to this algorithm to validate.
   *
   * @return the prefix that is used in front of passwords that are to be sent to this algorithm to validate.
   */
  public String getPrefix();

  /**
   * Validates the provided password against the stored password using this algorithm.
   *
   * @param providedPassword the provided password to validate
   * @param storedPassword the stored password to validate the provided password against
   * @return true if the provided password matches the stored password; otherwise, false.
   */
  public boolean validatePassword(String providedPassword, String storedPassword);
}
