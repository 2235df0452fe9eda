package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Stores Message objects.
 */
public interface MessageDbPersister extends Persister
{
  String TYPE = "MessageDbPersister";
  /**
   * Callers get the persister through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbPersisterFactory<MessageDbPersister> Default = DbPersisterFactory.newInstance(MessageDbPersister.class, TYPE);

  void persist(Message message) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void saveMessageHitCount(Message message) throws ValidationException, PersistenceException;

  void saveMessageLifeCycleAndThreadLock(Message message) throws ValidationException, PersistenceException;

  /**
   * Both methods take only a course id, so each acts on the course's threads as a whole.
   */
  void changeAuthorOfDeAnonymizableThreads(User author, Id courseId) throws PersistenceException;

  void updateDeAnonymizedThreadsFlag(Id courseId, boolean deAnonymized) throws PersistenceException;
}
