package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads grades from gradebook_grade through GradebookDbMaps.OUTCOME_MAP.
 */
public class OutcomeDbLoaderImpl extends NewBaseDbLoader<Outcome> implements OutcomeDbLoader
{
  @Override
  public Outcome loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Matches the primary key mapping of OUTCOME_MAP.
    return loadObject(queryBy("id", id), null);
  }

  @Override
  public List<Outcome> loadByCourseUserId(Id courseUserId) throws KeyNotFoundException, PersistenceException
  {
    // courseUserId is matched against the CourseMembershipId mapping, so callers must pass a
    // course membership id.
    return loadList(queryBy("CourseMembershipId", courseUserId), null);
  }

  @Override
  public List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadList(queryBy("OutcomeDefinitionId", outcomeDefinitionId), null);
  }

  /**
   * The property is a mapping name of OUTCOME_MAP, not a column name; each query gets exactly one
   * equality condition.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GradebookDbMaps.OUTCOME_MAP);
    query.addWhere(property, value);
    return query;
  }
}
