package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Factory for the ReportProviderService, which chooses among the providers registered at the report
 * provider extension point.
 */
public class ReportProviderServiceFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.reportProvider";

  private static final ReportProviderService INSTANCE = new ReportProviderService()
  {
    public ReportProvider getProvider( String name )
    {
      Collection<ReportProvider> providers = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
      for ( ReportProvider provider : providers )
      {
        if ( provider.getName().equals( name ) )
        {
          return provider;
        }
      }
      return null;
    }
  };

  public static ReportProviderService getInstance()
  {
    return INSTANCE;
  }
}
