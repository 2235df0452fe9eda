package blackboard.persist.course;

import blackboard.data.course.CourseCourse;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.util.List;

/**
 * Loads CourseCourse objects.
 */
public interface CourseCourseDbLoader extends Loader
{
  String TYPE = "CourseCourseDbLoader";
  DbLoaderFactory<CourseCourseDbLoader> Default = DbLoaderFactory.newInstance(CourseCourseDbLoader.class, TYPE);

  /**
   * A parent may have several child links, so this returns a list.
   */
  List<CourseCourse> loadByParentId(Id parentCourseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the child's id and returns a single link, so a child course is looked up as having one
   * parent.
   */
  CourseCourse loadParent(Id childCourseId) throws KeyNotFoundException, PersistenceException;

  /** @return the link between the parent and the child course. */
  CourseCourse loadByParentChildIds(Id parentCourseId, Id childCourseId) throws KeyNotFoundException, PersistenceException;
}
