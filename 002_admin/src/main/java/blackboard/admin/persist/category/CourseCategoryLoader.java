package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategory;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for course categories.
 */
@PublicAPI
public interface CourseCategoryLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "CourseCategoryLoader";

  /**
   * Loads the course category with the given batch uid.
   */
  public CourseCategory load(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every course categorie matching the fields set on the given template.
   */
  public BbList<CourseCategory> load(CourseCategory template) throws PersistenceException;

  /**
   * Holder of the lookup; the class itself keeps no instance.
   */
  public final static class Default
  {
    public static CourseCategoryLoader getInstance() throws PersistenceException
    {
      // Resolved through the database persistence manager, not the XML one.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast depends on the loader registered under TYPE implementing this interface.
      // Otherwise a ClassCastException follows.
      return ((CourseCategoryLoader) pm.getLoader(TYPE));
    }
  }
}
