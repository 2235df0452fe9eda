package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link UserDataService}.
 */
@PublicAPI
public class UserDataServiceFactory
{
  public static final UserDataService getInstance()
  {
    // Cast from the service manager's lookup, so the registered service must implement
    // UserDataService.
    return (UserDataService) BbServiceManager.safeLookupService(UserDataService.class);
  }
}
