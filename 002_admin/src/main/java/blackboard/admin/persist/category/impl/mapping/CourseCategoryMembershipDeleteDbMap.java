package blackboard.admin.persist.category.impl.mapping;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the delete procedures of course category memberships.
 */
public class CourseCategoryMembershipDeleteDbMap
{
  /**
   * Uses the same table and alias as the save map, so both refer to the same membership rows.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseCategoryMembership.class, "gateway_course_categories", "gcc");

  static
  {
    // Uses the same two batch uid keys as the save map, without available_ind, because a delete
    // only has to identify the membership.
    MAP.addMapping(new StringMapping("CategoryBatchUid", "p_gatewaycat_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_crsmain_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
