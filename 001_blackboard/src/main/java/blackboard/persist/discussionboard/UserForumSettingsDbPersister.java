package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Saves a user's settings (role) in a forum.
 */
public interface UserForumSettingsDbPersister extends Persister
{
  String TYPE = "UserForumSettingsDbPersister";
  /**
   * Callers get the persister through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbPersisterFactory<UserForumSettingsDbPersister> Default =
      DbPersisterFactory.newInstance(UserForumSettingsDbPersister.class, TYPE);

  void persist(UserForumSettings settings) throws ValidationException, PersistenceException;
}
