package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseDef;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * The map of {@link CourseCourse} (a parent course and one of its child courses) to the
 * course_course table.
 */
public final class CourseCourseDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseCourse.class, "course_course");

  static
  {
    // Maps to the key column pk1 with use NONE on both sides.
    MAP.addMapping(new IdMapping("id", CourseCourse.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    // crsmain_parent_pk1 holds the parent course and crsmain_pk1 holds the child. Both are course
    // ids.
    MAP.addMapping(new IdMapping(CourseCourseDef.PARENT_COURSE_ID, Course.DATA_TYPE, "crsmain_parent_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping(CourseCourseDef.CHILD_COURSE_ID, Course.DATA_TYPE, "crsmain_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping(CourseCourseDef.DATA_SOURCE_ID, BbDataSource.DATA_TYPE, "data_src_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Holds the link's row status as an integer.
    MAP.addMapping(new IntegerMapping(CourseCourseDef.ROW_STATUS, "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                      false));
  }

  private CourseCourseDbMap()
  {
  }
}
