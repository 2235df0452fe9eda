/*
 * Default integration extension, which maps provider types to provider ids, names connectors and
 * reports a connector version. Out of the box every accepted provider type yields a null id, and
 * connector listing and naming throw IntegrationException. Cache flushing does nothing, and the
 * version is 1.
 */
package blackboard.platform.integration.extension;

import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.IntegrationProvider;

import java.util.Set;

/**
 * Base implementation of an integration extension.
 * 
 */
public abstract class AbstractIntegrationExtension implements IntegrationExtension
{
  /**
   * @see blackboard.platform.integration.provider.IntegrationExtension#getProviderId(blackboard.platform.integration.provider.IntegrationProvider.ProviderType)
   */
  public String getProviderId(IntegrationProvider.ProviderType providerType)
  {
    // Announcement, ContentSystem and Migration all give null; every other type is rejected.
    String providerId = null;
    switch (providerType)
    {
      case Announcement :
        providerId = null;
        break;
      case ContentSystem :
        providerId = null;
        break;
      case Migration :
        providerId = null;
        break;
      default :
        // The message carries the type, as "Invalid provider type: " followed by the enum constant
        // name.
        throw new IntegrationException("Invalid provider type: " + providerType);
    }
    return providerId;
  }

  /**
   * @see blackboard.platform.integration.provider.IntegrationExtension#getConnectorTypes()
   */
  public Set<String> getConnectorTypes()
  {
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.IntegrationExtension#getConnectorName(java.lang.String)
   */
  public String getConnectorName(String connectorType)
  {
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.IntegrationExtension#flushConnectorCache()
   */
  public void flushConnectorCache()
  {
    // default implementation only
  }

  /**
   * @see blackboard.platform.integration.provider.IntegrationExtension#getConnectorVersion()
   */
  public int getConnectorVersion()
  {
    // Fixed version reported when a subclass does not override this.
    return 1;
  }
}
