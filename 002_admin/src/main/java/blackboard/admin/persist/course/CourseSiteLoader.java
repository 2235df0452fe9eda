package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseSite;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for course sites.
 */
@PublicAPI
public interface CourseSiteLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "CourseSiteLoader";

  /**
   * Loads the course site with the given batch uid.
   */
  public CourseSite load(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every course site matching the fields set on the given template.
   */
  public BbList<CourseSite> load(CourseSite template) throws PersistenceException;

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
    public static CourseSiteLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((CourseSiteLoader) pm.getLoader(TYPE));
    }
  }
}
