package blackboard.platform.security;

/**
 * Html specific bulk filter for HTML documents
 */
public interface XssHtmlFilter
{
  /**
   * Sanitize input.
   *
   * @param untrustedString unsanitized string received from the user of the system
   * @return the sanitized string
   */
  String sanitize(String untrustedString);
  
  /**
   * Reload the configuration of the filter. Implementations of this method should free any existing resources and
   * redetermine their configuration.
   */
  void reloadConfiguration();
}
