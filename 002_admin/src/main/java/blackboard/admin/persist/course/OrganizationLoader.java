package blackboard.admin.persist.course;

import blackboard.admin.data.course.Organization;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for organizations.
 */
@PublicAPI
public interface OrganizationLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "OrganizationLoader";

  /**
   * Loads the organization with the given batch uid.
   */
  public Organization load(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every organization matching the fields set on the given template.
   */
  public BbList<Organization> load(Organization template) throws PersistenceException;

  /**
   * Factory for the registered loader. It comes from the database persistence manager, not the XML
   * one.
   */
  public final static class Default
  {
    /**
     * Whatever is registered under TYPE must implement OrganizationLoader, or the cast throws
     * ClassCastException.
     */
    public static OrganizationLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((OrganizationLoader) pm.getLoader(TYPE));
    }
  }
}
