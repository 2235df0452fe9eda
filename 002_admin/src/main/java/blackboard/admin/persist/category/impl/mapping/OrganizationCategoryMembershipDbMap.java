package blackboard.admin.persist.category.impl.mapping;

import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the save, insert and snapshot procedures of organization category memberships, keyed by the category and organization batch uids.
 */
public class OrganizationCategoryMembershipDbMap
{
  /**
   * Organizations share the crsmain batch uid parameter with courses; only the category side uses
   * commcat names.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(OrganizationCategoryMembership.class, "community_course_categories", "ccc");

  static
  {
    MAP.addMapping(new StringMapping("CategoryBatchUid", "p_commcat_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_crsmain_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Availability is the only data field. The delete map leaves it out and keeps only the two
    // keys.
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
