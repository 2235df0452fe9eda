package blackboard.persist.category;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.data.category.CourseCategoryUID;

/**
 * Stores the batch uids of course category memberships.
 */
public class CourseCategoryUIDDAO extends SimpleDAO<CourseCategoryUID>
{
  /**
   * Each instance is bound to CourseCategoryUID, the entity the SimpleDAO base loads and stores.
   */
  public CourseCategoryUIDDAO()
  {
    super(CourseCategoryUID.class);
  }

  /**
   * The mapping comes from annotations on CourseCategoryUID. Both queries below filter on its
   * property names, so a renamed field breaks them.
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(CourseCategoryUID.class);
  }

  /** @return the batch uid record of the course category membership. */
  public CourseCategoryUID loadByCourseCatMembershipId(Id membershipId)
      throws blackboard.persist.KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    // Matches on the membership id, not on the uid record's own id.
    c.add(c.equal("courseCategoryMembershipId", membershipId));
    return getDAOSupport().load(query);
  }

  /**
   * Deletes every uid record whose membership id matches.
   */
  public void deleteByCourseCatMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("courseCategoryMembershipId", membershipId));
    getDAOSupport().execute(query);
  }
}
