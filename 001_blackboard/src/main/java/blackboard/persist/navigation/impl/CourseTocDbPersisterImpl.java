package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseTocDbPersister;

import java.sql.Connection;

/**
 * Writes the course menu entries to course_toc through CourseTocDbMap.
 */
public class CourseTocDbPersisterImpl extends NewBaseDbPersister<CourseToc> implements CourseTocDbPersister
{
  @Override
  public void persist(CourseToc courseToc) throws ValidationException, PersistenceException
  {
    // The connection is null; this class has no persist overload that takes one.
    super.doPersist(CourseTocDbMap.MAP, courseToc, null);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Shares delete() with deleteByCourseId; the property name decides which column is matched.
    delete("id", id, null);
  }

  @Override
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Removes every menu entry of the course, on the caller's connection.
    delete("CourseId", courseId, con);
  }

  /**
   * property is a mapping name in CourseTocDbMap, not a column name.
   */
  private void delete(String property, Id value, Connection con) throws PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseTocDbMap.MAP);
    query.addParameter(property, value);
    super.runQuery(query, con);
  }
}
