package blackboard.platform.integration.portlet;

import blackboard.platform.api.PublicAPI;

/**
 * Portlet cache data class. The contents of this interface are not used by Blackboard in anyway. Instances are
 * passed, keyed by String, to the getPortalData() method of the PortletProvider to allow the provider to access
 * cached data.
 *
 * @see blackboard.platform.integration.provider.PortletProvider#getPortalData(
 * blackboard.platform.integration.provider.PortletProvider.PortletType, java.util.Map)
 */
@PublicAPI
public interface IntegratedModuleCacheData
{
}
