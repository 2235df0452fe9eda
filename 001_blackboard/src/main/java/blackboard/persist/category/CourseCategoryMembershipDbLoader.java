package blackboard.persist.category;

import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads BbCourseCategoryMembership objects.
 */
public interface CourseCategoryMembershipDbLoader extends Loader
{
  /**
   * Name the loader is registered under; Default looks it up by this name.
   */
  String TYPE = "CourseCategoryMembershipDbLoader";
  DbLoaderFactory<CourseCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(CourseCategoryMembershipDbLoader.class, TYPE);

  /** @return the membership of the course in the category. */
  BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException, PersistenceException;
}
