package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.impl.CourseDbLoaderImpl;
import java.sql.Connection;
import java.util.List;

/**
 * Loads Course objects.
 */
public interface CourseDbLoaderEx extends CourseDbLoader
{
  /**
   * Redeclaring Default hides CourseDbLoader.Default, so through this interface it yields
   * CourseDbLoaderEx. Default and Default_2 are built the same way, under CourseDbLoader's TYPE.
   */
  DbLoaderFactory<CourseDbLoaderEx> Default = DbLoaderFactory.newInstance(CourseDbLoaderEx.class, CourseDbLoader.TYPE);
  DbLoaderFactory<CourseDbLoaderEx> Default_2 = DbLoaderFactory.newInstance(CourseDbLoaderEx.class, CourseDbLoader.TYPE);

  Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  Course loadByIdIgnoreRowStatus(Id id, Connection con, boolean heavy) throws KeyNotFoundException, PersistenceException;

  Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Finds active courses of the service level by text and creation time; each course holds its
   * instructors (a List of User) in the "Instructors" attribute.
   */
  List<Course> loadBySearchAndFilterCriteria(Course.ServiceLevel serviceLevel, CourseDbLoaderImpl.SearchCriteria searchCriteria,
      CourseDbLoaderImpl.FilterCriteria filterCriteria, String searchText, Id userId) throws KeyNotFoundException, PersistenceException;
}
