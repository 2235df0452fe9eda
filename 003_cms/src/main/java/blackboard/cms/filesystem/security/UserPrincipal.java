package blackboard.cms.filesystem.security;

import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

/**
 * The content system principal of a Blackboard user.
 */
@PublicAPI
public class UserPrincipal extends CSPrincipal
{
  private final BlackboardUser _user;

  public UserPrincipal(BlackboardUser user)
  {
    super(user);
    // Typed reference to the same object held by the base class.
    _user = user;
  }

  /**
   * @return the Blackboard user
   */
  public User getUser()
  {
    return _user.getUser();
  }
}
