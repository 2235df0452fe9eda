package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Stores AttemptFile objects.
 */
public interface AttemptFileDbPersister extends Persister
{
  /**
   * TYPE is the key the factory registers this persister under.
   */
  String TYPE = "AttemptFileDbPersister";
  DbPersisterFactory<AttemptFileDbPersister> Default = DbPersisterFactory.newInstance(AttemptFileDbPersister.class, TYPE);

  void persist(AttemptFile attemptFile) throws ValidationException, PersistenceException;

  /**
   * Removes the one attempt_files row with this key.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
}
