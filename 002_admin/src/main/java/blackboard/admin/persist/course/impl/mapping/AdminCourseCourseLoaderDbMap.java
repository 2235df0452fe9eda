package blackboard.admin.persist.course.impl.mapping;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of course_course for the course-course loader.
 */
public class AdminCourseCourseLoaderDbMap
{
  /**
   * Unlike the save and delete maps, this one maps the row ids as well: the loaded links carry
   * both course ids and the data source.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(AdminCourseCourse.class, "course_course", "course_course");

  static
  {
    MAP.addMapping(new IdMapping("id", AdminCourseCourse.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both course ids are CourseSite ids. The parent is crsmain_parent_pk1 and the child is
    // crsmain_pk1, so swapping them reverses every loaded link.
    MAP.addMapping(new IdMapping("ParentCourseId", CourseSite.DATA_TYPE, "crsmain_parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ChildCourseId", CourseSite.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("GroupBatchUid", "p_parent_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("ChildGroupBatchUid", "p_child_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Appends LOADER_MAP rather than MAP, as every loader map here does.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
