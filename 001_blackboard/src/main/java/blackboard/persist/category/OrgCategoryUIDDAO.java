package blackboard.persist.category;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;
import blackboard.data.category.OrgCategoryUID;

/**
 * Stores the batch uids of organization category memberships.
 */
public class OrgCategoryUIDDAO extends SimpleDAO<OrgCategoryUID>
{
  /**
   * Each instance is bound to OrgCategoryUID, the entity the SimpleDAO base loads and stores.
   */
  public OrgCategoryUIDDAO()
  {
    super(OrgCategoryUID.class);
  }

  public DbObjectMap getMap()
  {
    // The mapping comes from annotations on OrgCategoryUID, so the property names used below must
    // match its fields.
    return AnnotationMappingFactory.getMap(OrgCategoryUID.class);
  }

  /** @return the batch uid record of the organization category membership. */
  public OrgCategoryUID loadByOrgCategoryMembershipId(Id membershipId)
      throws blackboard.persist.KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    // The property is orgCategoryMembershipId here, while the course variant uses
    // courseCategoryMembershipId. Each name must match its own entity's mapping.
    c.add(c.equal("orgCategoryMembershipId", membershipId));
    return getDAOSupport().load(query);
  }

  /** Deletes the batch uid record of the organization category membership. */
  public void deleteByOrgCategoryMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("orgCategoryMembershipId", membershipId));
    getDAOSupport().execute(query);
  }

  /** Same as {@link #deleteByOrgCategoryMembershipId(Id)}. */
  public void deleteByMembershipId(Id membershipId)
  {
    // Both names delete the same rows.
    deleteByOrgCategoryMembershipId(membershipId);
  }
}
