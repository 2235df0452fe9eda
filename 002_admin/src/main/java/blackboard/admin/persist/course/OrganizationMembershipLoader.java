package blackboard.admin.persist.course;

import blackboard.admin.data.course.OrganizationMembership;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for organization memberships.
 */
@PublicAPI
public interface OrganizationMembershipLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "OrganizationMembershipLoader";

  /**
   * Loads the membership of the person in the organization, both named by batch uid.
   */
  public OrganizationMembership load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every organization membership matching the fields set on the given template.
   */
  public BbList<OrganizationMembership> load(OrganizationMembership template) throws PersistenceException;

  /**
   * Factory for the registered loader. It comes from the database persistence manager, not the XML
   * one.
   */
  public final static class Default
  {
    /**
     * Whatever is registered under TYPE must implement OrganizationMembershipLoader, or the cast
     * throws ClassCastException. It holds one instance per call.
     */
    public static OrganizationMembershipLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((OrganizationMembershipLoader) pm.getLoader(TYPE));
    }
  }
}
