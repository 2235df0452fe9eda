package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.platform.api.PublicAPI;

/**
 * Base interface of all persisters, which store objects in a container.
 */
@PublicAPI
public interface Persister
{
  /**
   * Gives the persister its persistence manager and an application version.
   */
  void init(BbPersistenceManager pm, AppVersion appVersion);

  AppVersion getAppVersion();
}
