package blackboard.platform.persistence;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link PersistenceService}.
 */
@PublicAPI
public class PersistenceServiceFactory
{
  public static final PersistenceService getInstance()
  {
    // Looked up on every call; the result is not cached here.
    return (PersistenceService) BbServiceManager.safeLookupService(PersistenceService.class);
  }
}
