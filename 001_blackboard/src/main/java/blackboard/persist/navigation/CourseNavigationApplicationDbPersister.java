package blackboard.persist.navigation;

import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

public interface CourseNavigationApplicationDbPersister extends Persister
{
  String TYPE = "CourseNavigationApplicationDbPersister";
  /**
   * Default gives the persister registered under TYPE.
   */
  DbPersisterFactory<CourseNavigationApplicationDbPersister> Default = DbPersisterFactory.newInstance(CourseNavigationApplicationDbPersister.class, TYPE);

  /** Deletes the navigation applications of the course. */
  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;
}
