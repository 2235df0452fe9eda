package blackboard.servlet.tags.ajax.facade.user;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;

/**
 * Provides services to view the context of system.
 */
public class UserDWRFacade extends BaseDWRFacade
{

  /**
   * Gets a Boolean indicating whether a user is present in the context of the
   * request.
   * 
   * @return A boolean.
   */
  public boolean isUserFoundInContext()
  {
    // Only checks for a user on the current request context; it does not check any role or
    // entitlement.
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    return user != null;
  }


}
