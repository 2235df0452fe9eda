package blackboard.admin.persist.category;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * <p>Data retrieval interface for organization category objects.</p>
 *
 */
@PublicAPI
public interface OrganizationCategoryLoader extends Loader
{
  /**
   * This is the type, required by the persistence framework so the correct
   * implementation is returned.
   */
  public static final String TYPE = "OrganizationCategoryLoader";
    
  /**
   * Loads the OrganizationCategory with the given id
   * 
   * @param id the id of the organization category
   * @return the organization category whose id is provided
   * @throws KeyNotFoundException if the organization category does not exist
   * @throws PersistenceException any errors
   */
  public OrganizationCategory load(String id)
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a list of Organization Category objects filtered by the given
   * example instance
   * 
   * @param organizationCategory the filter object
   * @return a list of organization category objects
   * @throws PersistenceException any errors
   */
  public BbList<OrganizationCategory> load(OrganizationCategory organizationCategory)
  throws PersistenceException;
  
	/** 
	 * Static class to manage finding an OrganizationCategoryLoader implementation
	 * from the persistence framework.
	 *
	 */
	static public final class Default
	{
		/**
		 * Factory method to return instance.
		 * 
		 * @return OrganizationCategoryLoader
		 * @throws PersistenceException if errors occur creating instance
		 */
		public static OrganizationCategoryLoader getInstance()
		throws PersistenceException
		{
		  // The loader is resolved through the database persistence manager using TYPE as the
		  // registration key.
		  BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		  // The cast relies on the implementation registered under TYPE implementing this
		  // interface, or a ClassCastException follows.
		  return (OrganizationCategoryLoader)pm.getLoader(TYPE);
		}
		
	}
}
