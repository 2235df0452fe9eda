package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * <p>Data retrieval interface for course category membership entries.</p>
 *
 */
@PublicAPI
public interface CourseCategoryMembershipLoader extends Loader
{
  /**
   * This is the type, required by the persistence framework so the correct
   * implementation is returned.
   */
  public static final String TYPE = "CourseCategoryMembershipLoader";
  
  /**
   * Retrieves a single CourseCategoryMembership with the given
   * CourseId and CourseCategoryId
   * 
   * @param courseId the course id of the membership
   * @param categoryId the category id of the membership
   * @return an instance of CourseCategoryMembership with the given Ids
   * @throws KeyNotFoundException if the course category membership does not exist
   * @throws PersistenceException any errors
   */
  public CourseCategoryMembership load(String courseId, String categoryId)
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieve a list of course category memberships made by specifying the filter object
   * 
   * @param ccMembership the filter object
   * @return a list of course category memberships
   * @throws PersistenceException any errors
   */
  public BbList<CourseCategoryMembership> load(CourseCategoryMembership ccMembership) 
  throws PersistenceException;
  
  /**
   * Static class to manage finding a CourseCategoryMembershipLoader implementation
   * from the persistence framework.
   * 
   */
  public static final class Default
  {
    /**
     * The lookup resolves through the database persistence manager using TYPE as the registration
     * key.
     */
    public static CourseCategoryMembershipLoader getInstance()
    throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the implementation registered under TYPE implementing this interface,
      // or a ClassCastException follows.
      return (CourseCategoryMembershipLoader)pm.getLoader(TYPE);
    }
  }
}
