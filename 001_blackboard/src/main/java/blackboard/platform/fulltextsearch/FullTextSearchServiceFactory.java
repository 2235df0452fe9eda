package blackboard.platform.fulltextsearch;

import blackboard.platform.BbServiceManager;

/**
 * Use this factory to retrieve the registered {@link FullTextSearchService}.
 */
public class FullTextSearchServiceFactory
{
  private FullTextSearchServiceFactory()
  {
  }

  public static FullTextSearchService getInstance()
  {
    // Looked up on every call; nothing is cached here.
    return (FullTextSearchService) BbServiceManager.safeLookupService( FullTextSearchService.class );
  }
}
