package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.Enrollment;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of course_users for the membership loaders; the person and course batch uids come from the select query joins.
 */
public class EnrollmentLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Enrollment.class, "course_users", "cu");

  static
  {
    // No filter here: the loader keeps every membership column, ids and row statuses included, and
    // adds the two batch uids read from the select joins.
    AdminObjectDbMap.appendMapping(CourseMembershipDbMap.MAP, MAP);
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_user_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_course_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Appends LOADER_MAP, as the other loader maps do.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
