package blackboard.platform.persistence;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

/**
 * Gives the persistence managers of the current virtual installation.
 */
@PublicAPI
public interface PersistenceService extends CorePlatformService, SingletonService
{
  /** @return the persistence manager of the current installation's database */
  public BbPersistenceManager getDbPersistenceManager();

  /** @return the persistence manager through which XML loaders and persisters are obtained */
  public BbPersistenceManager getXmlPersistenceManager();
}
