package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.data.navigation.NavigationItem;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.SupportProvider;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the LMS integration framework.
 */
public final class IntegrationUtils
{
  /** Extension point the integration connectors (extensions) are registered under. */
  public static final String INTEGRATION_EXTENSION_POINT = "blackboard.platform.integration.integrationExtension";

  /** Name of the log that integration operations are audited in. */
  public static final String INTEGRATION_LOG = "integration";

  private IntegrationUtils()
  {
  }

  /**
   * @return the id of the context user, null outside a context
   */
  public static Id getCurrentUserId()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return ( ctx == null ) ? null : ctx.getUserId();
  }

  public static Log getIntegrationLog()
  {
    LogService service = LogServiceFactory.getInstance();
    Log log = service.getConfiguredLog( INTEGRATION_LOG );
    return log != null ? log : service;
  }

  /**
   * @return all registered integration connectors
   */
  public static Collection<IntegrationExtension> getIntegrationConnectors()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions( INTEGRATION_EXTENSION_POINT );
  }

  /**
   * @return the connector that handles the connector type
   * @throws IntegrationException if no registered connector handles it
   */
  public static IntegrationExtension getIntegrationExtensionForConnectorType( String connectorType ) throws IntegrationException
  {
    for ( IntegrationExtension connector : getIntegrationConnectors() )
    {
      if ( connector.getConnectorTypes().contains( connectorType ) )
      {
        return connector;
      }
    }
    throw new IntegrationException( "No integration connector for connector type: " + connectorType );
  }

  /**
   * @return the cookies of the request, as a Cookie header value ("name=value; name=value"), to
   *         pass on when launching the user into the integrated system
   */
  public static String getCookieString( Id userId, Id integrationId, HttpServletRequest request )
  {
    StringBuilder sb = new StringBuilder();
    Cookie[] cookies = request.getCookies();
    if ( cookies != null && Id.isValid( userId ) && Id.isValid( integrationId ) )
    {
      for ( Cookie cookie : cookies )
      {
        if ( sb.length() > 0 )
        {
          sb.append( "; " );
        }
        sb.append( cookie.getName() ).append( '=' ).append( cookie.getValue() );
      }
    }
    return sb.toString();
  }

  /**
   * @return whether the integration supports the navigation item: an item whose internal handle
   *         names a support feature is supported only when the integration's connector supports
   *         that feature; any other item is supported
   */
  public static boolean isNavItemSupported( Id integrationId, NavigationItem navItem )
  {
    SupportProvider.Feature feature = SupportProvider.Feature.fromExternalString( navItem.getInternalHandle() );
    if ( feature == null )
    {
      return true;
    }
    SupportProvider supportProvider = LmsProviderFactory.getSupportProvider( integrationId );
    return supportProvider != null && supportProvider.isFeatureSupported( feature );
  }
}
