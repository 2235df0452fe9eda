package blackboard.admin.persist.course;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for course-course links.
 */
@PublicAPI
public interface AdminCourseCourseLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "AdminCourseCourseLoader";

  /**
   * Loads the link between the parent and the child course, both named by batch uid.
   */
  public AdminCourseCourse load(String parentCrsBatchUid, String childCrsBatchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every course-course link matching the fields set on the given template.
   */
  public BbList<AdminCourseCourse> load(AdminCourseCourse template) throws PersistenceException;

  /**
   * Loaders come from the database persistence manager, while the XML persisters come from the XML
   * one.
   */
  public final static class Default
  {
    /**
     * If another type is registered under TYPE, the cast throws ClassCastException. Each call
     * looks the loader up again.
     */
    public static AdminCourseCourseLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((AdminCourseCourseLoader) pm.getLoader(TYPE));
    }
  }
}
