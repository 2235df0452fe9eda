/*
 * Gets, sets and removes per-user string values. Each method is a single delegation to the user
 * data service, and the method chosen fixes the scope as temporary or permanent.
 */
package blackboard.servlet.tags.ajax.facade.user;

import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;

/**
 * Reads, stores and removes user data strings in temporary or permanent scope.
 */
public class UserDataDWRFacade extends BaseDWRFacade
{
  public String getStringTempScope(String key)
  {
    // An empty string is passed as the default value for a key that has no temporary entry.
    return UserDataServiceFactory.getInstance().getString(key, UserDataService.Scope.TEMPORARY, "");
  }

  public void setStringTempScope(String key, String value)
  {
    UserDataServiceFactory.getInstance().setString(key, value, UserDataService.Scope.TEMPORARY);
  }

  public void removeStringTempScope(String key)
  {
    UserDataServiceFactory.getInstance().removeValue(key, UserDataService.Scope.TEMPORARY);
  }

  public String getStringPermScope(String key)
  {
    // The same empty-string default as the temporary getter, here read from permanent scope.
    return UserDataServiceFactory.getInstance().getString(key, UserDataService.Scope.PERMANENT, "");
  }

  public void setStringPermScope(String key, String value)
  {
    UserDataServiceFactory.getInstance().setString(key, value, UserDataService.Scope.PERMANENT);
  }

  public void removeStringPermScope(String key)
  {
    UserDataServiceFactory.getInstance().removeValue(key, UserDataService.Scope.PERMANENT);
  }
}
