/*
 * Base for content system providers whose integration context comes from
 * AbstractIntegrationProvider; both operations throw IntegrationException until overridden.
 */
package blackboard.platform.integration.extension;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.provider.ContentSystemProvider;
import blackboard.platform.integration.service.HttpPost;

/**
 * This class should be extended for new content system providers.
 * 
 */
@PublicAPI
public abstract class AbstractContentSystemProvider extends AbstractIntegrationProvider implements ContentSystemProvider
{
  /**
   * @see blackboard.platform.integration.provider.ContentSystemProvider#updateContentSystemAvailability(boolean)
   */
  public void updateContentSystemAvailability(boolean doAdd)
  {
    // Fails whether doAdd is true or false.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.ContentSystemProvider#getContentSystemCallbackUrl(blackboard.platform.integration.provider.ContentSystemProvider.ContentSystemItem, java.lang.String)
   */
  public HttpPost getContentSystemCallbackUrl(ContentSystemItem contentSystemItem, String contentSystemAction)
  {
    // No HttpPost is built for any item or action.
    throw new IntegrationException("Method not implemented");
  }

}
