/*
 * Supplies fixed answers for one integration extension: ids of its Authentication and Support
 * providers, with every other provider type passed to the superclass, a connector-type set holding
 * only "AS9", a null connector name for any type, and Version1 as its version.
 */
package blackboard.platform.integration.extension.as;

import blackboard.platform.integration.extension.AbstractIntegrationExtension;
import blackboard.platform.integration.provider.IntegrationExtension;
import blackboard.platform.integration.provider.IntegrationProvider;

import java.util.HashSet;
import java.util.Set;

public class ASIntegrationExtension extends AbstractIntegrationExtension
{
  public String getProviderId(IntegrationProvider.ProviderType providerType)
  {
    switch (providerType)
    {
    case Authentication:
      return "asAuthenticationProvider";

    case Support:
      return "asSupportProvider";

    default:
      return super.getProviderId(providerType);
    }
  }

  public Set<String> getConnectorTypes()
  {
    return CONNECTOR_TYPES;
  }

  public String getConnectorName(String connectorType)
  {
    return null;
  }

  public IntegrationExtension.Version getVersion()
  {
    return IntegrationExtension.Version.Version1;
  }

  public static final String           EXTENSION_ID    = "blackboard.platform.integration.asIntegrationExtension";
  
  private static final Set<String> CONNECTOR_TYPES = new HashSet<String>();

  /**
   * The set is filled once when the class loads, so every call to getConnectorTypes returns this
   * same set instance.
   */
  static
  {
    CONNECTOR_TYPES.add("AS9");
  }


}
