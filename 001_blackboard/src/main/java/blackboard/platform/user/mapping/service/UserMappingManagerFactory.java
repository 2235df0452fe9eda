package blackboard.platform.user.mapping.service;

import blackboard.platform.user.mapping.service.impl.UserMappingManagerImpl;

/**
 * Returns the platform's UserMappingManager.
 */
public class UserMappingManagerFactory
{
  public static UserMappingManager getInstance()
  {
    return Holder.INSTANCE;
  }

  /**
   * Defers creating the manager until the first getInstance call.
   */
  private static class Holder
  {
    static final UserMappingManager INSTANCE = new UserMappingManagerImpl();
  }
}
