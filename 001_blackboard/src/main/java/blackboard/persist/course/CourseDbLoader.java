package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads Course objects.
 */
public interface CourseDbLoader extends Loader
{
  String TYPE = "CourseDbLoader";
  /**
   * CourseDbLoaderEx builds its factories with this same TYPE key.
   */
  DbLoaderFactory<CourseDbLoader> Default = DbLoaderFactory.newInstance(CourseDbLoader.class, TYPE);

  Course loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Course loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  Course loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  /** @return true if a course (whatever its row status) has the course id. */
  boolean doesCourseIdExist(String courseId) throws PersistenceException;

  Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException;

  List<Course> loadByTermId(Id termId) throws KeyNotFoundException, PersistenceException;

  List<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  List<Course> loadByUserId(Id userId, int maxCourses) throws KeyNotFoundException, PersistenceException;

  List<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns, Course.ServiceLevel serviceLevel) throws KeyNotFoundException, PersistenceException;

  List<Course> loadByUserIdAndSortColumns(Id userId, List<String> sortColumns, Course.ServiceLevel serviceLevel, int maxCourses) throws KeyNotFoundException, PersistenceException;

  int countByUserId(Id userId, Course.ServiceLevel serviceLevel) throws KeyNotFoundException, PersistenceException;

  Course loadSystemCourse() throws KeyNotFoundException, PersistenceException;
}
