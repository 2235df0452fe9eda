package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.extension.NullSupportProvider;
import blackboard.platform.integration.provider.AnnouncementProvider;
import blackboard.platform.integration.provider.AuthenticationProvider;
import blackboard.platform.integration.provider.ContentSystemProvider;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.IntegrationProvider;
import blackboard.platform.integration.provider.MigrationProvider;
import blackboard.platform.integration.provider.NavigationProvider;
import blackboard.platform.integration.provider.PortletProvider;
import blackboard.platform.integration.provider.SupportProvider;
import blackboard.platform.integration.service.impl.IntegrationContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Every public getter goes through getProviderImpl, so a connector id that cannot be resolved
 * throws IntegrationException, except in getSupportProvider.
 */
@PublicAPI
public class LmsProviderFactory
{
  /**
   * Creates the announcement extension for the Integration. If no extension has been created
   * for the input connector id an exception will be thrown.
   *
   * @param connectorId
   *          the third party connector we are currently communicating with.
   *
   * @return The appropriate announcement provider.
   *
   */
  public static AnnouncementProvider getAnnouncementProvider(Id connectorId)
  {
    // The cast assumes the registered extension implements the requested interface; a mismatched
    // registration throws ClassCastException here.
    AnnouncementProvider announcementProvider = (AnnouncementProvider) getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.Announcement);

    return announcementProvider;
  }

  /**
   * Creates the authentication extension for the Integration. If no extension has been created for
   * the input connector id an exception will be thrown.
   *
   * @param connectorId
   *          the third party connector we are currently communicating with.
   *
   * @return The appropriate authentication provider
   *
   */
  public static AuthenticationProvider getAuthenticationProvider(Id connectorId)
  {
    AuthenticationProvider authenticationProvider = (AuthenticationProvider) getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.Authentication);
    return authenticationProvider;
  }

  /**
   * Creates the portlet extension for the Integration. If no extension has been created for the input
   * connector id an exception will be thrown.
   *
   * @param connectorId
   *          the third party connector we are currently communicating with.
   *
   * @return the appropriate portlet provider
   *
   */
  public static PortletProvider getPortletProvider(Id connectorId)
  {
    PortletProvider portletProvider = (PortletProvider) getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.Portlet);
    return portletProvider;
  }

  /**
   * Creates the navigation extension for the Integration. If no extension has been created for the
   * input connector id an exception will be thrown.
   *
   * @param connectorId
   *          the third party connector we are currently communicating with.
   *
   * @return the appropriate navigation provider
   *
   */
  public static NavigationProvider getNavigationProvider(Id connectorId)
  {
    NavigationProvider navigationProvider = (NavigationProvider) getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.Navigation);
    return navigationProvider;
  }

  /**
   * This is an exception to the above rule. Since this provider can be absent or present depending on what is released
   * in the Integration, if it fails to load the default return is a NullSupportProvider.
   *
   * @param connectorId
   * @return The given SupportProvider implementation or if none exists the NullSupportProvider.
   */
  public static SupportProvider getSupportProvider(Id connectorId)
  {
	// Unlike the other getters, this one never returns an exception to the caller for a missing
	// integration.
	SupportProvider supportProvider = null;
	try
	{
		// May still be null when the extension declares no Support provider id, because
		// loadProvider returns null for an empty id.
		supportProvider = (SupportProvider) getProviderImpl(connectorId,
		        IntegrationProvider.ProviderType.Support);
	}
	catch (IntegrationException ie)
	{
		// Logged at info level because a missing connector is treated as "feature not supported"
		// rather than as an error.
		LogServiceFactory.getInstance().logInfo("Connector cannot be found - Feature is not supported by default. ",
				ie);
	}
    // Falls back to NullSupportProvider when IntegrationException is thrown or the lookup gives
    // null.
    if (null == supportProvider)
    {
      supportProvider = new NullSupportProvider();
    }
    return supportProvider;
  }

  /**
   * Creates the content system extension for the Integration. If no extension
   * has been created for the input connector id an exception will be thrown.
   *
   * @param connectorId
   *          the third party connector that may be configured with this
   *          connector
   *
   * @return the appropriate content system provider
   */
  public static ContentSystemProvider getContentSystemProvider(Id connectorId)
  {
    ContentSystemProvider contentSystemProvider = (ContentSystemProvider)
      getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.ContentSystem);
    return contentSystemProvider;
  }

  /**
   * Creates the migration extension for the Integration. The provider can be null if the developer chooses not to
   * release this feature in their connector.
   *
   * @param connectorId
   *          the third party connector we are currently communicating with.
   *
   * @return the appropriate user migration provider.
   *
   */
  public static MigrationProvider getMigrationProvider(Id connectorId)
  {
    // Returns null when the connector does not declare a Migration provider id, so callers must
    // check for null.
    MigrationProvider migrationProvider = (MigrationProvider) getProviderImpl(connectorId,
        IntegrationProvider.ProviderType.Migration);
    return migrationProvider;
  }
  
  private static IntegrationExtension getExtension(Id integrationId)
  {
    // Throws IntegrationException for an unknown id; a null id selects the hidden integration.
    LmsIntegration integration = getLmsIntegration(integrationId);
    
    return IntegrationUtils.getIntegrationExtensionForConnectorType(
        integration.getConnectorType());
  }

  private static IntegrationProvider loadProvider(String extensionId)
  {
    // An extension that declares no id for this provider type yields null here instead of failing.
    if (StringUtil.isEmpty(extensionId)) {
      return null;
    }
    
    // The connector returns a short id and the registry key is formed by adding the platform
    // prefix; for example "myAuth" becomes "blackboard.platform.integration.myAuth".
    String fullExtensionId = "blackboard.platform.integration." + extensionId;
    IntegrationProvider provider = 
        (IntegrationProvider) ExtensionRegistryFactory.getInstance().getExtension(fullExtensionId);
    
    return provider;
  }
  
  /**
   * The order matters: the extension id must be resolved from the integration before loading, and
   * initialization happens last, so no provider is used before initializeProvider runs.
   */
  private static IntegrationProvider getProviderImpl(Id integrationId, IntegrationProvider.ProviderType providerType)
  {
    // given a providerType, retrieves the extension id
    String extensionId = getExtension(integrationId).getProviderId(providerType);
    
    // given an extension id, retrieves the IntegrationProvider instance
    return initializeProvider(integrationId, loadProvider(extensionId));
  }

  private static IntegrationProvider initializeProvider(Id connectorId,
                                  IntegrationProvider integrationProvider)
  {
    // The null check lets a missing provider pass through to the caller as null instead of
    // throwing.
    if( null != integrationProvider ) {
      // The context is built from the same id that was used to find the integration, which may be
      // null for the hidden integration.
      integrationProvider.initializeProvider( new IntegrationContextImpl(connectorId) );
    }
    return integrationProvider;
  }

  /**
   * Returns the third party current integration, or the hidden integration when no connector id is given.
   *
   * @param connectorId
   *          the Id of the connector that will be utlized to locate the LmsIntegration.
   *
   * @return LmsIntegration the current integration.
   *
   */
  private static LmsIntegration getLmsIntegration(Id connectorId)
  {
    LmsIntegrationManager lmsIntMgr = LmsIntegrationManagerFactory.getInstance();

    // A null connector id is not an error; it selects the hidden integration.
    if (null == connectorId)
    {
    	return lmsIntMgr.getHiddenIntegration();
    }

    LmsIntegration integration = lmsIntMgr.getIntegrationById(connectorId);

    if (null == integration)
    {
      // The id is known to be non-null at this point, so calling toExternalString is safe from a
      // null error.
      String str = "Could not find integration " + connectorId.toExternalString();
      throw new IntegrationException(str);
    }

    return integration;
  }
}
