package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the delete procedures of course sites and organizations, keyed by batch uid.
 */
public class AdminCourseDeleteDbMap
{
  /**
   * Courses and organizations share course_main, so one map serves the delete procedures of both.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(AdminCourse.class, "course_main", "course");

  static
  {
    // p_batch_uid is the procedure parameter, not the batch_uid column.
    MAP.addMapping(new StringMapping("BatchUid", "p_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
