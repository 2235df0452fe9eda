/*
 * Declares the lookup type name for course-site snapshot persistence and two context names.
 * Callers get the implementation through Default, which asks the database persistence manager for
 * the persister registered under TYPE and casts it. No methods are added beyond the inherited
 * ones.
 */
package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

public interface IntegrationCourseSitePersister extends SnapshotPersister<CourseSite>, Persister
{

  // Context for cross-listed courses
  static final String CTX_XLIST = "IntegrationCoursePersister.XLIST";

  // Context for epacks
  static final String CTX_EPACK = "IntegrationCoursePersister.EPACK";
  
  public static final String TYPE = "IntegrationCourseSitePersister";
  
  /**
   * Default provides access to an instance of IntegrationCourseSitePersister.
   */
  public final static class Default
  {
    public static IntegrationCourseSitePersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the persister registered under TYPE does not
      // implement this interface.
      return (IntegrationCourseSitePersister) pm.getPersister(TYPE);
    }
  }

}
