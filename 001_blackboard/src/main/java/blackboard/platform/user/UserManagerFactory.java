package blackboard.platform.user;

import blackboard.platform.user.impl.UserManagerImpl;

/**
 * Returns the UserManager.
 */
public class UserManagerFactory
{
  /**
   * Built when the class initializes; every call returns this one instance.
   */
  private static final UserManager INSTANCE = new UserManagerImpl();

  public static UserManager getInstance()
  {
    return INSTANCE;
  }
}
