package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * Interface for persistence objects that can retrieve objects and serialized
 * data from the persistence layer.
 * 
 *
 */
@PublicAPI
public interface Loader
{

  /**
   * Allows a BbPersistenceManager to configure this loader suitable for the
   * execution context.
   * @param pm
   * @param appVersion
   */
  void init(BbPersistenceManager pm, AppVersion appVersion);

  /**
   * Retrieves the application version associated with this loader.
   * @return the application version associated with this loader.
   */
  AppVersion getAppVersion();
}
