package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the save, insert, update and snapshot procedures of parent-child course links, keyed by the batch uids of both courses.
 */
public class AdminCourseCourseDbMap
{
  /**
   * Same table, alias and mappings as AdminCourseCourseDeleteDbMap. A parameter change in either
   * set of procedures belongs only in that set's map.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(AdminCourseCourse.class, "course_course", "course_course");

  static
  {
    // Parent and child are told apart only by these parameter names. Swapping them reverses the
    // link.
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_parent_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ChildGroupBatchUid", "p_child_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Adds the shared admin object mappings after the two batch uids.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
