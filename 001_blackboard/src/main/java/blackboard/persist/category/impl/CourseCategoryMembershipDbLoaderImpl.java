package blackboard.persist.category.impl;

import blackboard.data.category.BbCategoryMembershipDef;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads the course memberships of course categories through CategoryDbMaps.
 */
public class CourseCategoryMembershipDbLoaderImpl extends NewBaseDbLoader<BbCourseCategoryMembership> implements
    CourseCategoryMembershipDbLoader
{
  @Override
  public BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
      PersistenceException
  {
    // Reads gateway_course_categories.
    SimpleSelectQuery query = new SimpleSelectQuery(CategoryDbMaps.COURSE_CATEGORY_MEMBERSHIP_MAP);
    // The course id and the category id together name a single membership. Filtering on only one
    // of them could match several rows.
    query.addWhere(BbCategoryMembershipDef.COURSE_ID, courseId);
    query.addWhere(BbCategoryMembershipDef.CATEGORY_ID, categoryId);
    return loadObject(query, null);
  }
}
