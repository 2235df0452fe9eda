package blackboard.persist.navigation.impl;

import blackboard.base.BbList;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseTocDbLoader;

import java.sql.Connection;

/**
 * Loads the course menu entries from course_toc through CourseTocDbMap.
 */
public class CourseTocDbLoaderImpl extends NewBaseDbLoader<CourseToc> implements CourseTocDbLoader
{
  @Override
  public CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection, like the other one-argument loads here.
    return loadObject(queryBy("id", id), null);
  }

  @Override
  public CourseToc loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy("ContentId", contentId), null);
  }

  @Override
  public BbList<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByCourseId(courseId, null);
  }

  /** @return the course's menu entries in menu order. */
  @Override
  public BbList<CourseToc> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    // Position gives the menu order. Without an ORDER BY, SQL returns rows in no set order.
    query.addOrderBy("Position");
    return loadList(query, con);
  }

  /**
   * property is a mapping name in CourseTocDbMap, such as CourseId, not a column name such as
   * crsmain_pk1.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
