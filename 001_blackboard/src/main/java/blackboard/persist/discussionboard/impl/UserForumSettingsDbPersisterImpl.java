package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserForumSettingsDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Writes the users' roles in forums to user_forum_settings through UserForumSettingsDbMap.
 */
public class UserForumSettingsDbPersisterImpl extends NewBaseDbPersister<UserForumSettings> implements
    UserForumSettingsDbPersister
{
  /**
   * Stores through the shared map on no caller connection. Insert or update is left to doPersist.
   */
  @Override
  public void persist(UserForumSettings settings) throws ValidationException, PersistenceException
  {
    super.doPersist(UserForumSettingsDbMap.MAP, settings, null);
  }
}
