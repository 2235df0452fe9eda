package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads attempts from the attempt table through GradebookDbMaps.ATTEMPT_MAP.
 */
public class AttemptDbLoaderImpl extends NewBaseDbLoader<Attempt> implements AttemptDbLoader
{
  @Override
  public Attempt loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GradebookDbMaps.ATTEMPT_MAP);
    // Selects on the key alone, so the result is at most one attempt.
    query.addWhere("id", id);
    return loadObject(query, null);
  }
}
