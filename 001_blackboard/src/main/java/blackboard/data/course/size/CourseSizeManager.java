package blackboard.data.course.size;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads and saves the recorded disk usage of courses.
 */
public class CourseSizeManager extends SimpleDAO<CourseSize>
{
  /**
   * The only instance, since the constructor is private.
   */
  private static final CourseSizeManager INSTANCE = new CourseSizeManager();

  public static CourseSizeManager getInstance()
  {
    return INSTANCE;
  }

  private CourseSizeManager()
  {
    super( CourseSize.class );
  }

  /**
   * The recorded size of the course.
   *
   * @throws KeyNotFoundException when no size was recorded for the course
   */
  public CourseSize loadByCourseId( Id courseId ) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    // Filters on the mapped courseId property, which CourseSize maps to column crsmain_pk1.
    query.addWhere( "courseId", courseId );
    return getDAOSupport().load( query );
  }

  /**
   * Writes the given size row through the generic DAO persist.
   */
  public void save( CourseSize courseSize )
  {
    persist( courseSize );
  }
}
