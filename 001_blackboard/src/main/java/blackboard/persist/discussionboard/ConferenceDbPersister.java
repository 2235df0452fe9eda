package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Saves and deletes Conference objects.
 */
public interface ConferenceDbPersister extends Persister
{
  String TYPE = "ConferenceDbPersister";
  /**
   * Callers get the persister through Default.getInstance(), as deleteById and reposition do
   * themselves.
   */
  DbPersisterFactory<ConferenceDbPersister> Default = DbPersisterFactory.newInstance(ConferenceDbPersister.class, TYPE);

  void persist(Conference conference) throws ValidationException, PersistenceException;

  /**
   * The implementation deletes the conference's forums first and the conference row last.
   */
  void deleteById(Id id) throws PersistenceException;

  /** Moves the conference to the given position among its course's conferences. */
  void reposition(Id id, int position) throws PersistenceException;
}
