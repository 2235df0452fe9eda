package blackboard.platform.security;

/**
 * Implementations are found under the XSS filter extension point by XssFilterFactory.
 */
public interface XssFilter
{
  
  /**
   * Sanitize the given string received from the user of the system.
   *
   * @param untrustedString unsanitized string received from the user of the system
   * 
   * @return the sanitized string
   */
  String sanitize(String untrustedString);

  /**
   * Reload the configuration of the filter. Implementations of this method should free any existing resources and
   * redetermine their configuration.
   */
  void reloadConfiguration();
}
