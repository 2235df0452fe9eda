package blackboard.admin.persist.category;

import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * <p>Data retrieval interface for organization category membership entries.</p>
 *
 */
@PublicAPI
public interface OrganizationCategoryMembershipLoader extends Loader
{
  /**
   * This is the type, required by the persistence framework so the correct
   * implementation is returned.
   */
  public static final String TYPE = "OrganizationCategoryMembershipLoader";
  
  /**
   * Retrieves a single OrganizationCategoryMembership with the given
   * Organization Id and OrganizationCategoryId
   * 
   * @param organizationId the Organization id of the membership
   * @param categoryId the category id of the membership
   * @return an instance of OrganizationCategoryMembership with the given Ids
   * @throws KeyNotFoundException if the Organization category membership does not exist
   * @throws PersistenceException any errors
   */
  public OrganizationCategoryMembership load(String organizationId, String categoryId)
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieve a list of Organization category memberships made by specifying the filter object
   * 
   * @param ocMembership the filter object
   * @return a list of Organization category memberships
   * @throws PersistenceException any errors
   */
  public BbList<OrganizationCategoryMembership> load(OrganizationCategoryMembership ocMembership) 
  throws PersistenceException;
  
  /**
   * Static class to manage finding a OrganizationCategoryMembershipLoader implementation
   * from the persistence framework.
   * 
   */
  public static final class Default
  {
    /**
     * The loader is resolved through the database persistence manager using TYPE as the
     * registration key.
     */
    public static OrganizationCategoryMembershipLoader getInstance()
    throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the implementation registered under TYPE implementing this interface,
      // or a ClassCastException follows.
      return (OrganizationCategoryMembershipLoader)pm.getLoader(TYPE);
    }
  }
}
