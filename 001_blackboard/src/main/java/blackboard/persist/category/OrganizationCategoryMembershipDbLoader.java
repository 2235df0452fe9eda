package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads BbOrganizationCategoryMembership objects.
 */
public interface OrganizationCategoryMembershipDbLoader extends Loader
{
  /**
   * The key this loader type is registered under with its factory.
   */
  String TYPE = "OrganizationCategoryMembershipDbLoader";
  /**
   * Callers obtain the loader through Default.getInstance().
   */
  DbLoaderFactory<OrganizationCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(OrganizationCategoryMembershipDbLoader.class, TYPE);

  /** @return the membership of the course in the category. */
  BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException, PersistenceException;
}
