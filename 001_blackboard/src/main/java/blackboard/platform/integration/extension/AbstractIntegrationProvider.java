/*
 * Holds the IntegrationContext handed to a provider and exposes it, and its integration id, to
 * subclasses.
 */
package blackboard.platform.integration.extension;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.provider.IntegrationProvider;
import blackboard.platform.integration.service.IntegrationContext;

/**
 * Parent implementation for all integration providers.
 *
 */
@PublicAPI
public abstract class AbstractIntegrationProvider
  implements IntegrationProvider
{
  private IntegrationContext _integrationContext;

  public void initializeProvider(IntegrationContext integrationContext)
  {
    // Stored as given; calling again replaces the earlier context.
    _integrationContext = integrationContext;
  }

  /**
   * @return the integrationId
   */
  protected Id getIntegrationId()
  {
    // initializeProvider must run first; otherwise the context is null and this throws
    // NullPointerException.
    return _integrationContext.getIntegrationId();
  }

  /**
   * @return the IntegrationContext
   */
  protected IntegrationContext getIntegrationContext()
  {
    return _integrationContext;
  }
}
