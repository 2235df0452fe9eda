package blackboard.persist.navigation.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;

import blackboard.data.navigation.CourseNavigationApplication;

/**
 * Deletes the course navigation applications of a course and drops them from NavigationCache.
 */
public class CourseNavigationApplicationDbPersisterImpl extends NewBaseDbPersister<CourseNavigationApplication>
    implements CourseNavigationApplicationDbPersister
{
  @Override
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationApplicationDbMap.MAP);
    query.addParameter("CourseId", courseId);
    // The connection is null, so this delete does not run on a connection the caller holds.
    super.runQuery(query, null);
    try
    {
      // The cache is flushed only after the delete has run. If the flush fails, a
      // PersistenceException is raised although the rows are already gone.
      NavigationCache.getInstance().flushCourseNavAppsByCourseId(courseId);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to flush course nav apps from cache by course id.", e);
    }
  }
}
