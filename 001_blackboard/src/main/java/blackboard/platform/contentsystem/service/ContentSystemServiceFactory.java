package blackboard.platform.contentsystem.service;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve an implementation of {@link ContentSystemService}.
 */
@PublicAPI
public class ContentSystemServiceFactory
{
  /**
   * Retrieve the registered {@link ContentSystemService}
   *
   * @return the instance of {@link ContentSystemService}
   */
  public static final ContentSystemService getInstance()
  {
    // The service is looked up on every call; nothing is cached here.
    return (ContentSystemService) BbServiceManager.safeLookupService( ContentSystemService.class );
  }
}
