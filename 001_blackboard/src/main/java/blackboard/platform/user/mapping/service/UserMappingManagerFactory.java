package blackboard.platform.user.mapping.service;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Returns the UserMappingManager registered at the extension point
 * "blackboard.platform.userMappingManager".
 */
public class UserMappingManagerFactory
{
  private static final IFactory<UserMappingManager> FACTORY = ExtensionIFactory.getFactory(
      UserMappingManager.class, "blackboard.platform.userMappingManager", true);

  public static UserMappingManager getInstance()
  {
    return FACTORY.getInstance();
  }
}
