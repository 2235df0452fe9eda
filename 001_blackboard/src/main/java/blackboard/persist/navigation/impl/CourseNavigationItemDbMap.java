/*
 * Maps CourseNavigationItem properties to course_navigation_item columns: id to pk1 (registered as
 * Use.OUTPUT, Use.NONE), InternalHandle, CourseId as a Course id in crsmain_pk1, and IsEnabled in
 * enabled_ind. The loader's where clauses and the persister's delete parameters name these same
 * properties, so renaming one here breaks them. The static block relies on MAP being initialized
 * above it.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class CourseNavigationItemDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseNavigationItem.class, "course_navigation_item");

  static
  {
    // id
    MAP.addMapping(new IdMapping("id", CourseNavigationItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Use.NONE, true));

    // internal handle
    MAP.addMapping(new StringMapping("InternalHandle", "internal_handle", Mapping.Use.INPUT, Use.INPUT, false));

    // course id
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Use.INPUT, false));

    // is enabled
    MAP.addMapping(new BooleanMapping("IsEnabled", "enabled_ind", Mapping.Use.INPUT, Use.INPUT, false));
  }
}
