/*
 * Base for portlet providers, which turn portlet types into lists of PortletDataElement given a
 * map of IntegratedModuleCacheData. Both operations throw IntegrationException until overridden.
 */
package blackboard.platform.integration.extension;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.portlet.IntegratedModuleCacheData;
import blackboard.platform.integration.portlet.PortletDataElement;
import blackboard.platform.integration.provider.PortletProvider;

import java.util.List;
import java.util.Map;

/**
 * This class should be extended for new portlet providers.
 * 
 */
@PublicAPI
public abstract class AbstractPortletProvider extends AbstractIntegrationProvider implements PortletProvider
{
  /**
   * @see blackboard.platform.integration.provider.PortletProvider#getPortalData(blackboard.platform.integration.provider.PortletProvider.PortletType, java.util.Map)
   */
  public List<PortletDataElement> getPortalData(PortletType portletType, Map<String, IntegratedModuleCacheData> cache)
  {
    // Throws for every portlet type; the cache map is neither read nor changed.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.PortletProvider#getSupportedPortletTypes()
   */
  public List<PortletType> getSupportedPortletTypes()
  {
    // No types are reported, so overriding getPortalData alone still leaves this throwing.
    throw new IntegrationException("Method not implemented");
  }

}
