package blackboard.platform.reporting.service;

/**
 * Gives access to the report providers.
 */
public interface ReportProviderService
{
  /**
   * @return the provider of the given name, or null when there is none
   */
  ReportProvider getProvider( String name );
}
