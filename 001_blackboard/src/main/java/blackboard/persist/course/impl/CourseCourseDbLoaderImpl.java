package blackboard.persist.course.impl;

import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads the parent-child links of cross-listed courses from course_course through
 * CourseCourseDbMap.
 */
public class CourseCourseDbLoaderImpl extends NewBaseDbLoader<CourseCourse> implements CourseCourseDbLoader
{
  @Override
  public List<CourseCourse> loadByParentId(Id parentCourseId) throws KeyNotFoundException, PersistenceException
  {
    // Returns every child link of the parent course.
    return loadList(queryBy(CourseCourseDef.PARENT_COURSE_ID, parentCourseId), null);
  }

  /** @return the link of the child course to its parent. */
  @Override
  public CourseCourse loadParent(Id childCourseId) throws KeyNotFoundException, PersistenceException
  {
    // Looks up by child course id alone.
    return loadObject(queryBy(CourseCourseDef.CHILD_COURSE_ID, childCourseId), null);
  }

  @Override
  public CourseCourse loadByParentChildIds(Id parentCourseId, Id childCourseId) throws KeyNotFoundException,
      PersistenceException
  {
    // Both the parent id and the child id must match.
    SimpleSelectQuery query = queryBy(CourseCourseDef.PARENT_COURSE_ID, parentCourseId);
    query.addWhere(CourseCourseDef.CHILD_COURSE_ID, childCourseId);
    return loadObject(query, null);
  }

  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseCourseDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
