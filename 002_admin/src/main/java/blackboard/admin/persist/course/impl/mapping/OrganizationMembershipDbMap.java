package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the save, update and snapshot procedures of organization memberships: the course membership columns, with the person and course named by batch uid.
 * The favorite links (one mapping of nine columns) are left out: those queries give each column a value and a
 * flag parameter, where a mapping binds its values to consecutive ones.
 */
public class OrganizationMembershipDbMap
{
  /**
   * Same table and mappings as EnrollmentDbMap; only the class and the alias ou differ.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(OrganizationMembership.class, "course_users", "ou");
  /**
   * Keep in step with the enrollment and staff assignment filters. Ids and row statuses go because
   * the batch uids below name the person and course; FavoriteLinks goes as the class comment says.
   */
  private static final String[] filter = { "id", "UserId", "CourseId", "DataSourceId", "RowStatus", "RowStatusCache", "RowStatusCrsDisable", "ChildCourseId", "FavoriteLinks" };

  static
  {
    AdminObjectDbMap.appendMapping(CourseMembershipDbMap.MAP, MAP);
    for (String element : filter)
    {
      // Must run after the copy, so it removes copied membership mappings.
      MAP.removeMapping(element);
    }
    // These two stand in for the removed UserId and CourseId.
    MAP.addMapping(new StringMapping("PersonBatchUid", "p_user_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_course_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
