package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of course_main for the course site loader, with the classification batch uid of the select query.
 */
public class CourseSiteLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseSite.class, "course_main", "course");

  static
  {
    // Copies the whole course map first, so the loader reads every course_main column. The extra
    // uid and the loader mappings go on top.
    AdminObjectDbMap.appendMapping(CourseDbMap.MAP, MAP);
    // Filled from the select query, not from a course_main column.
    MAP.addMapping(new StringMapping("ClassificationBatchUid", "classify_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
