package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

public interface AttemptDbLoader extends Loader
{
  String TYPE = "AttemptDbLoader";
  /**
   * TYPE is the key the factory registers this loader under.
   */
  DbLoaderFactory<AttemptDbLoader> Default = DbLoaderFactory.newInstance(AttemptDbLoader.class, TYPE);

  Attempt loadById(Id id) throws KeyNotFoundException, PersistenceException;
}
