package blackboard.platform.integration.extension;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.provider.SupportProvider;

/**
 * Support providers simply report on the presence or absence of a feature in
 * the provider integration.
 * 
 */
@PublicAPI
public abstract class AbstractSupportProvider extends AbstractIntegrationProvider implements SupportProvider
{
  public boolean isFeatureSupported(Feature feature)
  {
    // Reports every feature as unsupported until a subclass overrides this.
    return false; // defaults to no
  }
}
