package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads Outcome objects.
 */
public interface OutcomeDbLoader extends Loader
{
  String TYPE = "OutcomeDbLoader";
  /**
   * Default is the factory for this loader, built from the interface and TYPE.
   */
  DbLoaderFactory<OutcomeDbLoader> Default = DbLoaderFactory.newInstance(OutcomeDbLoader.class, TYPE);

  Outcome loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a course membership id, not a user id.
   */
  List<Outcome> loadByCourseUserId(Id courseUserId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every outcome recorded against one gradable item.
   */
  List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException;
}
