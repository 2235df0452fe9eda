package blackboard.platform.user;

import blackboard.data.user.User;

/**
 * Told about a user about to be deleted, while the user row still exists, so dependent data can
 * be removed first. Implementations are registered at the extension point
 * "blackboard.platform.userManagerListener".
 */
public interface UserManagerListener
{
  public void processImmediatePreUserDeletion(User user);
}
