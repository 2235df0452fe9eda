package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.Membership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the delete procedures of course and organization memberships, keyed by the person and course batch uids.
 */
public class MembershipDeleteDbMap
{
  /**
   * Copies no membership columns. The delete procedures receive only the two batch uids and the
   * shared admin object mappings.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Membership.class, "course_users", "cu");

  static
  {
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_user_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The course uid parameter serves both courses and organizations.
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_course_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
