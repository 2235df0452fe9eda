package blackboard.persist.category.impl;

import blackboard.data.category.BbCategoryMembershipDef;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads the organization memberships of organization categories through
 * OrganizationCategoryMembershipDbMap.
 */
public class OrganizationCategoryMembershipDbLoaderImpl extends NewBaseDbLoader<BbOrganizationCategoryMembership>
    implements OrganizationCategoryMembershipDbLoader
{
  @Override
  public BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId)
      throws KeyNotFoundException, PersistenceException
  {
    // This map is not in CategoryDbMaps, but it is filtered by the same BbCategoryMembershipDef
    // names. It must therefore map COURSE_ID and CATEGORY_ID.
    SimpleSelectQuery query = new SimpleSelectQuery(OrganizationCategoryMembershipDbMap.MAP);
    query.addWhere(BbCategoryMembershipDef.COURSE_ID, courseId);
    query.addWhere(BbCategoryMembershipDef.CATEGORY_ID, categoryId);
    return loadObject(query, null);
  }
}
