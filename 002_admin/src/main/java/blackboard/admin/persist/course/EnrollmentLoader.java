package blackboard.admin.persist.course;

import blackboard.admin.data.course.Enrollment;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for enrollments.
 */
@PublicAPI
public interface EnrollmentLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "EnrollmentLoader";

  /**
   * Loads the enrollment of the person in the course, both named by batch uid.
   */
  public Enrollment load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every enrollment matching the fields set on the given template.
   */
  public BbList<Enrollment> load(Enrollment template) throws PersistenceException;

  /**
   * Factory for the registered loader. Loaders come from the database persistence manager, while
   * the XML persisters come from the XML one.
   */
  public final static class Default
  {
    /**
     * Whatever is registered under TYPE must implement EnrollmentLoader, or the cast throws
     * ClassCastException.
     */
    public static EnrollmentLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((EnrollmentLoader) pm.getLoader(TYPE));
    }
  }
}
