package blackboard.platform.intl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve an implementation of {@link LocaleManager}.
 */
@PublicAPI
public class LocaleManagerFactory
{
  /**
   * Retrieve an instance of {@link LocaleManager}
   *
   * @return the instance of {@link LocaleManager}
   */
  public static final LocaleManager getInstance()
  {
    // The service registry gives the single registered LocaleManager instance.
    return(LocaleManager)BbServiceManager.safeLookupService(LocaleManager.class);
  }
}
